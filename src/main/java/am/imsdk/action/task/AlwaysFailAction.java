/*
 * An action that can never succeed: checkParams fails it with an SDK error on every call, and
 * runStep handles no step index.
 */
package am.imsdk.action.task;

import am.imsdk.action.Action;
import am.imsdk.message.user.UserMessage;
import am.imsdk.t.DTLog;

public final class AlwaysFailAction extends Action {
    private UserMessage userMsg;

    @Override
    public final void checkParams() {
        DTLog.w("doneWithIMSDKError!");
        this.failWithSdkError();
        return;
    }

    @Override
    public final void runStep(int stepIndex) {
        switch(stepIndex) {
        }
    }
}
