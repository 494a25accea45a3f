/*
 * Exposes the platform clipboard through reflection, so this class loads even where the clipboard
 * classes are missing. One shared instance is built by getWrapper. Its constructor looks up the
 * clipboard classes and methods and, when given a Handler, registers a dynamic-proxy listener. On
 * each primary clip change the listener reads the text of the first clip item and posts it to the
 * current Handler as Message.obj. isAvailable reports whether setup finished, and
 * removePrimaryClipChangedListener unregisters that same proxy object.
 */
package com.quanetix.android.glimpse;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

public class ClipboardManagerWrapper {
	private Handler clipChangeHandler;

	private Class<?> onPrimaryClipChangedListenerClass;
	private Class<?> clipDataClass;
	private Class<?> clipDataItemClass;

	private Method addPrimaryClipChangedListenerMethod;
	private Method removePrimaryClipChangedListenerMethod;
	private Method getPrimaryClipMethod;
	private Method getItemAtMethod;
	private Method getTextMethod;

	private Object cbManager;
	private Object onPrimaryClipChangedListener = null;

	private boolean available = false;

	private static ClipboardManagerWrapper instance;

	/**
	 * The Context and Handler are used only on the first call; later calls return the existing
	 * instance and ignore both arguments.
	 */
	public static ClipboardManagerWrapper getWrapper(Context ctxt, Handler handler) {
		if(instance==null)
			instance = new ClipboardManagerWrapper(ctxt, handler);
		return instance;
	}

	/**
	 * Any lookup or registration failure leaves cbManager null and available false, which makes
	 * the add and remove methods return early. The listener is registered only when handler is
	 * non-null here; supplying a Handler later does not register one.
	 */
	private ClipboardManagerWrapper(Context ctxt, Handler handler) {
		try {
			Class<?> clipboardManagerClass = Class.forName("android.content.ClipboardManager");
			onPrimaryClipChangedListenerClass = Class.forName("android.content.ClipboardManager$OnPrimaryClipChangedListener");
			clipDataClass = Class.forName("android.content.ClipData");
			clipDataItemClass = Class.forName("android.content.ClipData$Item");
			cbManager = ctxt.getSystemService(Context.CLIPBOARD_SERVICE);
			addPrimaryClipChangedListenerMethod =
					clipboardManagerClass.getMethod("addPrimaryClipChangedListener", onPrimaryClipChangedListenerClass);
			removePrimaryClipChangedListenerMethod =
					clipboardManagerClass.getMethod("removePrimaryClipChangedListener", onPrimaryClipChangedListenerClass);
			getPrimaryClipMethod = clipboardManagerClass.getMethod("getPrimaryClip");
			getItemAtMethod = clipDataClass.getMethod("getItemAt", Integer.TYPE);
			getTextMethod = clipDataItemClass.getMethod("getText");
			clipChangeHandler = handler;
			if(clipChangeHandler!=null)
				addPrimaryClipChangedListener();
			available = true;
		} catch (ClassNotFoundException e) {
			cbManager = null;
		} catch (Exception e) {
			Log.i("ub", "e " + e.toString());
			cbManager = null;
		}
	}

	/**
	 * Only redirects messages from a listener that is already registered; with a null handler the
	 * listener stops sending.
	 */
	public void setClipChangeHandler(Handler handler) {
		clipChangeHandler = handler;
	}

	private void addPrimaryClipChangedListener() {
		if(cbManager == null) {
			return;
		}
		// here's what would be so much easier to write:
		// cb.addPrimaryClipChangedListener(new OnPrimaryClipChangedListener() { public void onPrimaryClipChanged() { ...
		// but there's no class available to inherit from called OnPrimaryClipChangedListener, so we need to do this instead:

		InvocationHandler handler = new InvocationHandler() {
			// Every call on the proxy other than equals is handled as a clip change.
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// the clipboard compares listeners with equals when one is removed
				if(method.getName().equals("equals"))
					return proxy == args[0];
				if(clipChangeHandler == null)
					return null;
				// msg.obj stays null when the clip is empty or reading it fails, so the Handler
				// still receives one message per change.
				Message msg = new Message();

				Object clip;
				try {
					clip = clipDataClass.cast(getPrimaryClipMethod.invoke(cbManager));
					// Only the first item of the primary clip is used; a cleared clipboard has none.
					if (clip != null) {
						Object item = clipDataItemClass.cast(getItemAtMethod.invoke(clip, 0));
						// styled text is a CharSequence other than String; its plain text is sent
						msg.obj = Objects.toString(getTextMethod.invoke(item), null);
					}
				} catch (ClassCastException e) {
					Log.e("ub", "cce: " + e);
				} catch (InvocationTargetException e) {
					Log.e("ub", "ite: " + e);
				}

				clipChangeHandler.sendMessage(msg);
				return null;
			}
		};

		// The proxy is kept in a field so that removal passes the identical object, which the
		// equals rule above matches.
		onPrimaryClipChangedListener = onPrimaryClipChangedListenerClass.cast(
				Proxy.newProxyInstance(ClipboardManagerWrapper.class.getClassLoader(),
						new Class<?>[] { onPrimaryClipChangedListenerClass }, handler));

		try {
			addPrimaryClipChangedListenerMethod.invoke(cbManager, onPrimaryClipChangedListener);
		} catch (InvocationTargetException e) {
			// Unwraps the clipboard's own exception; during construction a rethrown
			// RuntimeException lands in the constructor's catch-all, leaving the wrapper
			// unavailable.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			} else if (cause instanceof Error) {
				throw (Error)cause;
			}
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			System.err.println("unexpected " + e);
		}
	}

	public void removePrimaryClipChangedListener() {
		// Does nothing if setup failed or no listener was ever registered.
		if(cbManager == null || onPrimaryClipChangedListener == null) {
			return;
		}
		try {
			removePrimaryClipChangedListenerMethod.invoke(cbManager, onPrimaryClipChangedListener);
		} catch (Exception e) {
			Log.e("ub", "remove: " + e);
		}
	}

	public boolean isAvailable() {
		return available;
	}

}
