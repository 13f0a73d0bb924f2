/*
 * Loads the list of recording devices by sending a standard request with no parameters and mapping
 * the response to RecordDevice objects.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;

import io.reactivex.Single;

import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.RecordDevice;

public class RecordDeviceRequest extends BaseListRequest<RecordDevice> {

    private static final RequestFunction recordDeviceListRequest = RequestFunction.getStandard(RequestLinkService.Type.recordDeviceList);

    @NonNull
    public static RecordDeviceRequest create() {
        return new RecordDeviceRequest();
    }

    @Override
    @NonNull
    protected Single<List<RecordDevice>> getRequest() {
        // RecordDevice.mapFunction turns the JSON response into the device list;
        // RecordRequest.recordShow reduces that list to a single device.
        return Single.just(RequestSource.empty())
                .map(recordDeviceListRequest)
                .map(RecordDevice.mapFunction());
    }

}
