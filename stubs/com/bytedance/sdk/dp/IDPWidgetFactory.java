// Stand-in for the drama SDK's widget factory (com.bytedance.sdk.dp); DPSdk.factory() implements it.
package com.bytedance.sdk.dp;

import java.util.List;
import java.util.Map;

public interface IDPWidgetFactory {
    interface DramaCallback {
        void onError(int code, String msg);

        void onSuccess(List<DPDrama> dramas, Map<String, Object> params);
    }

    void requestDrama(List<Long> ids, DramaCallback callback);

    void requestAllDrama(int page, int count, boolean isDesc, DramaCallback callback);

    IDPWidget createDramaDetail(DPWidgetDramaDetailParams params);
}
