package hk.torratix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One meal of a diet plan: type holds the time, description the calories, count the compliance,
 * active whether the not-marked button shows, position the row state (1 not complied, 2 complied,
 * 3 later) and items the food rows.
 */
public class MealPlan {

    private Long id;
    private String name;
    private String type;
    private String description;
    private int count;
    private boolean active;
    private int position;
    private List<List<Label>> items = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public List<List<Label>> getItems() {
        return items;
    }
}
