/* Stand-in for Google Fit's DataTypeCreateRequest: the name and fields of a custom data type. */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Field;

import java.util.ArrayList;
import java.util.List;

public final class DataTypeCreateRequest {

    private final String name;
    private final List<Field> fields;

    private DataTypeCreateRequest(Builder builder) {
        name = builder.name;
        fields = builder.fields;
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    public static class Builder {

        private String name;
        private final List<Field> fields = new ArrayList<>();

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder addField(Field field) {
            fields.add(field);
            return this;
        }

        public Builder addField(String name, int format) {
            return addField(new Field(name, format));
        }

        public DataTypeCreateRequest build() {
            if (name == null || fields.isEmpty()) {
                throw new IllegalStateException("Must set the name and at least one field");
            }
            return new DataTypeCreateRequest(this);
        }
    }
}
