/* Stand-in for Google Play services' OnCompleteListener of a Task. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
