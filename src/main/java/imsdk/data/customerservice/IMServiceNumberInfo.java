/*
 * Plain mutable holder for one service number's record: a numeric uid plus id, name, file id and
 * description strings. The string fields start as empty strings rather than null, so the getters
 * return "" until a setter runs. The setters store whatever they are given, null included, and uid
 * stays 0 until set.
 */
package imsdk.data.customerservice;

/**
 * [服务号] 信息
 */
public final class IMServiceNumberInfo {
    private long uid;
    private String serviceId = "";
    private String serviceName = "";
    private String serviceFileID = "";
    private String serviceDesc = "";

    public long getUid() { return uid; }
    public void setUid(long uid) { this.uid = uid; }
    public String getServiceId() { return serviceId; }
    public void setServiceId(String serviceId) { this.serviceId = serviceId; }
    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public String getServiceFileID() { return serviceFileID; }
    public void setServiceFileID(String serviceFileID) { this.serviceFileID = serviceFileID; }
    public String getServiceDesc() { return serviceDesc; }
    public void setServiceDesc(String serviceDesc) { this.serviceDesc = serviceDesc; }
}
