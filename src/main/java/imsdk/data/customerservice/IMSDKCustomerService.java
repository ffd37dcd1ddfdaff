/*
 * Static facade over CustomerServiceApi for customer-service and service-number data: callers
 * check isInitialized or register an OnInitializedListener, read the service list or one entry,
 * and request a connection with a result listener. Service-number info comes either directly by ID
 * or through listener-based single and batch fetches. IMCustomerServiceInfo wraps an internal
 * CustomerServiceInfo and turns a missing wrapper or an empty field into "" with an error log.
 */
package imsdk.data.customerservice;

import am.imsdk.api.CustomerServiceApi;
import am.imsdk.customerservice.CustomerServiceInfo;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

public final class IMSDKCustomerService {

    public static boolean isInitialized() {
        return CustomerServiceApi.isInitialized();
    }

    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener) {
        CustomerServiceApi.setOnInitializedListener(listener);
    }

    public static ArrayList getList() {
        return CustomerServiceApi.getServiceList();
    }

    public static IMCustomerServiceInfo getCustomerServiceInfo(String cid) {
        return CustomerServiceApi.getCustomerServiceInfo(cid);
    }

    public static long request(String cid, long timeoutSeconds, IMMyself.OnActionResultListener listener) {
        return CustomerServiceApi.connectCustomerService(cid, listener);
    }


    /**
     * [服务号] 信息获取
     *
     * @param cid serviceNumberID of target
     */
    public static IMServiceNumberInfo getServiceNumberInfo(String cid) {
        // Synchronous lookup that returns a value directly; the overload below reports through
        // OnGetServiceNumberInfoListener instead.
        return CustomerServiceApi.getServiceNumberInfo(cid);
    }

    public static void getServiceNumberInfo(String cid, OnGetServiceNumberInfoListener listener) {
        CustomerServiceApi.fetchServiceNumberInfo(cid, listener);
    }

    /**
     * ids is a raw List passed on unchanged; results come back as a raw List in
     * OnGetBatchServiceNumberInfoListener.onSuccess.
     */
    public static void getBatchServiceNumberInfo(List ids, OnGetBatchServiceNumberInfoListener listener) {
        CustomerServiceApi.fetchServiceNumberInfos(ids, listener);
    }

    /**
     * Each getter checks the wrapped info for null and the field for zero length, returning "" in
     * both cases, so callers cannot tell a missing record from an empty field.
     */
    public final static class IMCustomerServiceInfo {
        public IMCustomerServiceInfo(CustomerServiceInfo csInfo) {
            this.mPrivateCSInfo = csInfo;
        }

        public final String getID() {
            if (mPrivateCSInfo == null) {
                DTLog.e("mPrivateCSInfo == null");
                return "";
            }

            if (mPrivateCSInfo.getCustomUserId().length() == 0) {
                DTLog.e("mPrivateCSInfo.getCustomUserID().length() == 0");
                return "";
            }

            return mPrivateCSInfo.getCustomUserId();
        }

        public final String getNickName() {
            if (mPrivateCSInfo == null) {
                DTLog.e("mPrivateCSInfo == null");
                return "";
            }

            if (mPrivateCSInfo.getNickName().length() == 0) {
                DTLog.e("mPrivateCSInfo.getNickName().length() == 0");
                return "";
            }

            return mPrivateCSInfo.getNickName();
        }

        public final String getEmail() {
            if (mPrivateCSInfo == null) {
                DTLog.e("mPrivateCSInfo == null");
                return "";
            }

            if (mPrivateCSInfo.getEmail().length() == 0) {
                DTLog.e("mPrivateCSInfo.getEmail().length() == 0");
                return "";
            }

            return mPrivateCSInfo.getEmail();
        }

        /**
         * Assigned only in the constructor; may be null, which every getter checks.
         */
        private CustomerServiceInfo mPrivateCSInfo;
    }

    public interface OnGetServiceNumberInfoListener {
        public void onSuccess(IMServiceNumberInfo info);

        public void onFailure(String error);
    }

    public interface OnGetBatchServiceNumberInfoListener {
        public void onSuccess(List infos);

        public void onFailure(String error);
    }

}
