package am.imsdk.action;

import am.imsdk.t.DTLog;
import am.imsdk.user.UserManager;

import java.util.ArrayList;

/**
 * Holds the actions that are running; the same instance is never added twice.
 */
public final class ActionManager {
	private ArrayList actions = new ArrayList();

	private static volatile ActionManager instance;

	private long uid;
	
	private ActionManager() {
		uid = UserManager.getInstance().getCurrentUID();
	}

	public final void addAction(Action action) {

		if (actions.contains(action)) {
			DTLog.e("mActionsList.contains(action)");
			return;
		}

		actions.add(action);
	}

	public final void removeAction(Action action) {
		if (!actions.contains(action)) {
			DTLog.e("!mActionsList.contains(action)");
			return;
		}

		actions.remove(action);
	}
	
	/**
	 * Unfinished actions are failed only when the uid changes from nonzero to 0. The loop runs
	 * over a copy because fail removes actions (the failed one and those it ends) from this list.
	 */
	public final void onUidChanged(long newUid) {
		if (newUid == 0 && newUid != uid) {
			for (Object item : new ArrayList(actions)) {
				Action action = (Action) item;
				if(!action.isOver())
				{
					action.fail("User Logout");
				}
			}
		}
		
		this.uid = newUid;
	}

	public static ActionManager getInstance() {
		synchronized (ActionManager.class) 
		{
			if (instance == null) {
				instance = new ActionManager();
			}
		}
		
		return instance;
	}
	
	private static void resetInstance() {
		synchronized (ActionManager.class)
		{
			instance = new ActionManager();
		}
	}
}
