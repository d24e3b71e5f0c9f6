package com.hd.android.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * 全局共用的网络请求客户端
 */
public class HttpUtil {

	/**
	 * Each request gets its own context over the client's: HttpClient keeps the request's
	 * connection in the context, and a request that read another's would find it already
	 * released ("Connection has been shut down"). And each response handler stays held until
	 * its answer is delivered (see heldUntilDelivered).
	 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					heldUntilDelivered(responseHandler), context);
		}
	};

	public static AsyncHttpClient getClient() {
		return client;
	}

	/**
	 * The client hands the answer to the main thread through a handler that holds the response
	 * handler only weakly; once the request's thread is done nothing else holds it, and a garbage
	 * collection before the main thread gets to the answer loses it. So a task queued behind the
	 * finish message holds the response handler until its messages have been handled.
	 */
	private static ResponseHandlerInterface heldUntilDelivered(final ResponseHandlerInterface handler) {
		final Handler main = new Handler(Looper.getMainLooper());
		return (ResponseHandlerInterface) Proxy.newProxyInstance(HttpUtil.class.getClassLoader(),
				new Class<?>[] { ResponseHandlerInterface.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							return method.invoke(handler, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						} finally {
							if (method.getName().equals("sendFinishMessage")) {
								main.post(new Runnable() {
									@Override
									public void run() {
										handler.getClass();
									}
								});
							}
						}
					}
				});
	}
}
