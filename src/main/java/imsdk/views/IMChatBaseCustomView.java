/*
 * Template base for chat views. Each constructor records the context and runs initBase, which
 * inflates the subclass layout into this FrameLayout and then calls initViews and addListeners in
 * that order. Data arrives later through init, which passes it straight to onReceivedData.
 */
package imsdk.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public abstract class IMChatBaseCustomView extends FrameLayout {

	private Context mContext;
	protected WeakReference mActivityReference;

	public IMChatBaseCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initBase();
	}

	public IMChatBaseCustomView(Context context) {
		super(context);
		mContext = context;
		initBase();
	}

	public IMChatBaseCustomView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initBase();
	}

	protected abstract int setLayout();

	protected abstract void initViews(Context ctx);

	protected abstract void addListeners();

	protected abstract void onReceivedData(String data, boolean isInitialStatus);

	private void initBase() {
		// The context must be an Activity, or this cast throws ClassCastException. The abstract
		// hooks run from the superclass constructor, before subclass field initialisers.
		mActivityReference = new WeakReference<Activity>((Activity) mContext);
		LayoutInflater.from(mContext).inflate(setLayout(), this);
		initViews(mContext);
		addListeners();
	}

	public void init(String data, boolean isInitialCall) {
		onReceivedData(data, isInitialCall);
	}

	protected View findCustomViewById(String name) {
		// The id is looked up by name in the activity's package; if the activity has been
		// collected, get() returns null and this call throws.
		return this.findViewById(this.getId((Context) mActivityReference.get(), name));
	}

	private int getId(Context context, String name) {
		return this.getIdByResources(context, "id", name);
	}

	private int getIdByResources(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
