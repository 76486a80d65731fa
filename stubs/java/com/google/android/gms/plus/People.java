/* Stand-in for Google Play services' Plus people API: the current person is the device's Google
 * account. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class People {

    /** Null when the device has no Google account. */
    public Person getCurrentPerson(GoogleApiClient client) {
        String accountName = Plus.AccountApi.getAccountName(client);
        return accountName == null ? null : new Person(accountName);
    }
}
