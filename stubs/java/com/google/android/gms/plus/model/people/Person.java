/* Stand-in for Google Play services' Plus Person: named after the device's account (the part of
 * its email before the '@'); an account tells no birthday or gender. */
package com.google.android.gms.plus.model.people;

public class Person {

    private final String displayName;

    public Person(String accountName) {
        displayName = accountName.split("@")[0];
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getBirthday() {
        return null;
    }

    public int getGender() {
        return Gender.OTHER;
    }

    public interface Gender {
        int MALE = 0;
        int FEMALE = 1;
        int OTHER = 2;
    }
}
