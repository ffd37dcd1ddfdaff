package imsdk.data.group;

import am.imsdk.api.GroupManager;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 * IMSDK群组管理类，包括群信息，发送消息，接收消息，加入和解散群等
 */
public final class IMMyselfGroup {

    /**
     * Readiness of the group module as reported by the manager.
     */
    public static boolean isInitialized() {
        return GroupManager.isGroupModuleReady();
    }

    public static void setOnInitializedListener(IMMyself.OnInitializedListener initializedListener) {
        GroupManager.setInitializedListener(initializedListener);
    }

    /**
     * Registers the receiver for group events such as deletion, renaming, member changes and being
     * added or removed.
     */
    public static void setOnGroupEventsListener(OnGroupEventsListener groupEventsListener) {
        GroupManager.setGroupEventsListener(groupEventsListener);
    }

    /**
     * Registers the receiver for per-group action success or failure.
     */
    public static void setOnGroupActionsListener(OnGroupActionsListener groupActionsListener) {
        GroupManager.setGroupActionsListener(groupActionsListener);
    }

    /**
     * Registers the receiver for incoming group text, custom and bitmap messages.
     */
    public static void setOnGroupMessageListener(OnGroupMessageListener groupMessageListener) {
        GroupManager.setGroupMessageListener(groupMessageListener);
    }

    /**
     * 获取已加入的群ID列表
     * @return 成员为String的ArrayList
     */
    public static ArrayList getMyGroupsList() {
        // Elements are group IDs as String; the list is raw, so the type is not enforced.
        return GroupManager.getGroupIDList();
    }

    /**
     * 获取自己已创建的群ID列表
     * @return 成员为String的ArrayList
     */
    public static ArrayList getMyOwnGroupIDList() {
        // Same element type as getMyGroupsList, but holds only groups this user created.
        return GroupManager.getOwnedGroupIDList();
    }

    /**
     * 判断群是否为我的群
     * @param groupID 群ID
     * @return boolean 判断结果
     */
    public static boolean isGroupInMyList(String groupID) {
        return GroupManager.isInGroup(groupID);
    }

    /**
     * 判断群是否为自己创建的
     * @param groupID 群ID
     * @return boolean
     */
    public static boolean isMyOwnGroup(String groupID) {
        return GroupManager.isOwnedGroup(groupID);
    }

    //----------------------------------------------------------------------------------------------------

    /**
     * 创建群
     * @param groupName 群名称
     * @param actionResultListener 回调参数
     */
    public static long createGroup(String groupName, IMMyself.OnActionResultListener actionResultListener) {
        // The outcome arrives through actionResultListener; the returned long is whatever the
        // manager hands back.
        return GroupManager.createGroup(groupName, actionResultListener);
    }

    /**
     * 删除群
     * @param groupID 群ID
     * @param actionListener 回调参数
     */
    public static long deleteGroup(String groupID, IMMyself.OnActionListener actionListener) {
        // Deleting maps to the manager's dismissGroup.
        return GroupManager.dismissGroup(groupID, actionListener);
    }

    /**
     * 向群添加成员
     * @param groupID 群ID
     * @param memberCustomUserID 群成员自定义ID
     * @param actionListener 回调参数
     */
    public static long addMember(String groupID, String memberCustomUserID, IMMyself.OnActionListener actionListener) {
        return GroupManager.addMember(memberCustomUserID, groupID, actionListener);
    }

    /**
     * 从群移除成员
     * @param groupID 群ID
     * @param memberCustomUserID 群成员自定义ID
     * @param actionListener 回调参数
     */
    public static long removeMember(String groupID, String memberCustomUserID, IMMyself.OnActionListener actionListener) {
        // The result reaches actionListener; removing oneself is done with quitGroup instead.
        return GroupManager.removeMember(memberCustomUserID, groupID, actionListener);
    }

    /**
     * 发送群文本消息
     * @param text 文本内容
     * @param groupID   群ID
     * @param actionListener 回调参数
     */
    public static long sendText(String text, String groupID, IMMyself.OnActionListener actionListener) {
        return GroupManager.sendText(text, groupID, actionListener);
    }

    /**
     * Starts recording toward the group whose ID is passed; true when recording began. Paired with
     * stopRecording(), which sends it.
     */
    public static boolean startRecording(String groupID) {
        return GroupManager.startRecording(groupID);
    }

    /**
     * 停止录音，与startRecording()配对使用
     * @param isCancel 是否取消发送该录音消息
     * @param timeoutSeconds 超时时间（秒）
     * @param actionListener 回调参数
     */
    public static long stopRecording(boolean isCancel, long timeoutSeconds, IMMyself.OnActionListener actionListener) {
        // Sends, or with isCancel drops, the current recording through the manager's sendAudio.
        return GroupManager.sendAudio(isCancel, timeoutSeconds, actionListener);
    }

    /**
     * 发送图片
     * @param bitmap 待发送的图片
     * @param groupID 群ID
     * @param timeoutSeconds 超时时间（秒）
     * @param actionProgressListener 回调参数
     */
    public static long sendBitmap(Bitmap bitmap, String groupID, long timeoutSeconds, IMMyself.OnActionProgressListener actionProgressListener) {
        return GroupManager.sendBitmap(bitmap, groupID, timeoutSeconds, actionProgressListener);
    }

    /**
     * 发送音频byte数组
     * @param audioData byte[]
     * @param groupID 群ID
     * @param duration 音频时长
     * @param format amr音频
     * @param timeoutSeconds 超时时间（秒）
     * @param actionProgressListener 回调参数
     */
    public static void sendAudio(byte[] audioData, String groupID, long duration, String format, long timeoutSeconds, IMMyself.OnActionProgressListener actionProgressListener) {
        // Unlike the other senders this returns nothing, so all results come through
        // actionProgressListener.
        GroupManager.sendAudioBytes(audioData, format, duration, groupID, timeoutSeconds, actionProgressListener);
    }

    /**
     * 退出群  （CustomUserID 是自己）
     * @param groupID 群ID
     * @param actionListener 回调参数
     */
    public static long quitGroup(String groupID, IMMyself.OnActionListener actionListener) {
        // Leaves the group as the current user. Dismissing a group is deleteGroup.
        return GroupManager.quitGroup(groupID, actionListener);
    }

    /**
     * 获得最后发送群组文本消息的时间
     */
    public static long getLastSendTextTimeMillis() {
        // Text and bitmap sends set it (milliseconds); audio sends do not.
        return GroupManager.getLastSendTime();
    }

    /**
     * 获取最新一次进行群组操作的错误信息
     * @return String 错误信息
     */
    public static String getLastError() {
        // Holds the error of the most recent group operation in the manager.
        return GroupManager.getLastError();
    }

    //*******************************************************************************************************

    /**
     * 群组事件回调接口
     */
    public interface OnGroupEventsListener {
        /**
         * 群组模块初始化完成
         */
        void onInitialized();

        /**
         * 群被创建者删除时触发
         * @param groupID 群ID
         * @param customUserID 管理员ID
         * @param timeStamp 时间戳
         */
        void onGroupDeletedByUser(String groupID, String customUserID, long timeStamp);

        /**
         * 群名称更新
         * @param groupID 群ID
         * @param groupName 群名称
         * @param timeStamp 时间戳
         */
        void onGroupNameUpdated(String groupID, String groupName, long timeStamp);

        /**
         * 群自定义信息更新
         * @param groupID 群ID
         * @param customGroupInfo 自定义群信息
         * @param timeStamp 时间戳
         */
        void onCustomGroupInfoUpdated(String groupID, String customGroupInfo, long timeStamp);

        /**
         * 群成员更新
         * @param memberCustomUserIDList ArrayList 成员自定义ID
         * @param groupID 群ID
         * @param timeStamp 时间戳
         */
        void onGroupMemberUpdated(ArrayList memberCustomUserIDList, String groupID, long timeStamp);

        /**
         * 自身添加到群
         * @param groupID 群ID
         * @param timeStamp 时间戳
         */
        void onAddedToGroup(String groupID, long timeStamp);

        /**
         * 自身被群创建者从群移除时触发
         * @param groupID 群ID
         * @param groupCreatorCustomUserID 群创建者ID
         * @param timeStamp 时间戳
         */
        void onRemovedFromGroup(String groupID, String groupCreatorCustomUserID, long timeStamp);
    }

    /**
     * 群组消息回调接口
     */
    public interface OnGroupMessageListener {
        /**
         * 收到群文本消息回调接口
         * @param groupID 群ID
         * @param senderCustomUserID 发送者自定义ID
         * @param textMessage 文本消息内容
         * @param timeStamp 时间戳
         */
        void onReceiveText(String groupID, String senderCustomUserID, String textMessage, long timeStamp);
        
        
        /**
         * 收到自定义消息回调
         * @param groupID 群ID
         * @param senderCustomUserID 发送者自定义ID
         * @param customMsg 客户自定义信息
         * @param timeStamp 时间戳
         */
        void onReceiveCustomMessage(String groupID, String senderCustomUserID, String customMsg, long timeStamp);

        /**
         * 收到图片
         * @param fileURL 图片URL
         * @param groupID 群ID
         * @param senderCustomUserID 发送者自定义ID
         * @param timeStamp 时间戳
         */
        void onReceiveBitmapMessage(String fileURL, String groupID, String senderCustomUserID, long timeStamp);

        /**
         * 返回已下载的图片
         * @param bitmap 图片
         * @param groupID 群ID
         * @param senderCustomUserID 发送者自定义ID
         * @param timeStamp 时间戳
         */
        void onReceiveBitmap(Bitmap bitmap, String groupID, String senderCustomUserID, long timeStamp);

        /**
         * 下载图片回调
         * @param progress 进度百分比
         * @param groupID 群ID
         * @param senderCustomUserID 发送者自定义ID
         * @param timeStamp 时间戳
         */
        void onReceiveBitmapProgress(double progress, String groupID, String senderCustomUserID, long timeStamp);
    }

    /**
     * 群组行为回调接口
     */
    public interface OnGroupActionsListener {
        /**
         * 针对某一群所要执行的操作成功
         * @param groupID 群ID
         * @param timeStamp 时间戳
         */
        void onActionSuccess(String groupID, long timeStamp);

        /**
         * 针对某一群所要执行的操作失败
         * @param groupID 群ID
         * @param errorMessage 错误信息
         * @param timeStamp 时间戳
         */
        void onActionFailure(String groupID, String errorMessage, long timeStamp);
    }

}
