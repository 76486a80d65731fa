/* Stand-in for Google Fit's DataTypeResult: the custom data type created or read, if any. */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

public final class DataTypeResult implements Result {

    private final Status status;
    private final DataType dataType;

    public DataTypeResult(Status status, DataType dataType) {
        this.status = status;
        this.dataType = dataType;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public DataType getDataType() {
        return dataType;
    }
}
