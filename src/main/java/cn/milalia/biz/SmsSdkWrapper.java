package cn.milalia.biz;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reaches the SMS verification SDK (cn.milalia.stub.sms) by reflection, so the host app may leave it out:
 * without it the constructors throw.
 */
public class SmsSdkWrapper {
	private static final String SDK_PACKAGE = "cn.milalia.stub.sms.";

	/**
	 * Makes an object of the SDK's interface that hands its calls to target.
	 */
	static Object proxy(String type, final Object target) throws ClassNotFoundException {
		Class<?> c = Class.forName(SDK_PACKAGE + type);
		return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(target, args);
				}
				if (target instanceof SendMessageHandlerProxy) {
					// The boolean is boxed as the proxy's return value.
					return ((SendMessageHandlerProxy) target).shouldSendMessage((String) args[0],
							(String) args[1]);
				}
				((SmsEventHandler) target).onAfterEvent((Integer) args[0], (Integer) args[1], args[2]);
				// The event methods return nothing.
				return null;
			}
		});
	}

	/**
	 * Asked before a code is sent to a phone, on a worker thread; true stops the sending.
	 */
	public static class SendMessageHandlerProxy {
		final Object handler;

		public SendMessageHandlerProxy() throws ClassNotFoundException {
			// Passes this, so a subclass's shouldSendMessage is the one called.
			handler = proxy("OnSendMessageHandler", this);
		}

		public boolean shouldSendMessage(String country, String phone) {
			// The default never stops the sending.
			return false;
		}
	}

	/**
	 * Told the SDK's events on the UI thread; result -1 is success, with data a HashMap holding
	 * "country" and "phone".
	 */
	public static class SmsEventHandler {
		final Object handler;

		public SmsEventHandler() throws ClassNotFoundException, IllegalAccessException,
				InstantiationException, NoSuchMethodException, InvocationTargetException {
			handler = proxy("EventHandler", this);
		}

		/**
		 * Does nothing unless a subclass overrides it.
		 */
		public void onAfterEvent(int event, int result, Object data) {
		}
	}

	/**
	 * The SDK's page that takes a phone number, sends it a code and checks the code.
	 */
	public static class RegisterPageWrapper {
		private final Object page;

		/**
		 * Throws when the SDK is absent.
		 */
		public RegisterPageWrapper() throws ReflectiveOperationException {
			page = Class.forName(SDK_PACKAGE + "RegisterPage").getConstructor().newInstance();
		}

		private void call(String method, Class<?> type, Object arg) throws ReflectiveOperationException {
			page.getClass().getMethod(method, type).invoke(page, arg);
		}

		public void setSendMessageHandler(SendMessageHandlerProxy handler)
				throws ReflectiveOperationException {
			call("setOnSendMessageHandler", Class.forName(SDK_PACKAGE + "OnSendMessageHandler"),
					handler.handler);
		}

		public void setRegisterCallback(SmsEventHandler handler) throws ReflectiveOperationException {
			call("setRegisterCallback", Class.forName(SDK_PACKAGE + "EventHandler"), handler.handler);
		}

		public void show(Context context) throws ReflectiveOperationException {
			call("show", Context.class, context);
		}
	}

}
