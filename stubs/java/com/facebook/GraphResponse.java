/* Stand-in for the Facebook SDK's GraphResponse: the code reads only the JSON object handed to the
 * callback beside it. */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
