package hk.torratix.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataTypeCreateRequest;
import com.google.android.gms.fitness.result.DataTypeResult;

import java.util.concurrent.TimeUnit;

/**
 * The app's custom Google Fit data type for the body mass index (kg/m2), which Fit does not have,
 * built like WaterDataManager's water type.
 */
public class FitnessManager {

    public static Field bmiField = new Field("HK_BMI", Field.FORMAT_FLOAT);
    public static DataType bmiDataType = new DataType("hk.torratix.bmi", null, null, bmiField);

    /** Creates the BMI type in Google Fit, or finds it, and keeps the type Fit returns. */
    public static void loadBmiDataType(GoogleApiClient apiClient) {
        DataTypeCreateRequest request = new DataTypeCreateRequest.Builder()
                .setName("hk.torratix.bmi")
                .addField(bmiField)
                .build();
        Fitness.ConfigApi.createCustomDataType(apiClient, request).setResultCallback(new ResultCallback<DataTypeResult>() {
            @Override
            public void onResult(DataTypeResult result) {
                if (result.getStatus().isSuccess()) {
                    bmiDataType = result.getDataType();
                    bmiField = bmiDataType.getFields().get(0);
                }
            }
        });
    }

    /** A data set of one BMI point of this app, to insert into the history. */
    public static DataSet buildDataSet(int sourceType, float value, long time, TimeUnit timeUnit, Context context) {
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(bmiDataType)
                .setType(sourceType).build();
        DataSet dataSet = DataSet.create(dataSource);
        DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(time, timeUnit);
        dataPoint.getValue(bmiField).setFloat(value);
        dataSet.add(dataPoint);
        return dataSet;
    }
}
