// Stand-in for the maker's utility library.
package com.calravel.commons.android.app;

import android.os.AsyncTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class AsyncTaskWrapper<T> {

    private final Class<T> type;
    private final T target;

    public AsyncTaskWrapper(Class<T> type, T target) {
        this.type = type;
        this.target = target;
    }

    /** Proxy calls return null at once; the target runs on an AsyncTask, the listener hears on the main thread. */
    @SuppressWarnings("unchecked")
    public <R> T request(RequestListener<R> listener) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {return method.invoke(target, args);}
            new AsyncTask<Void, Void, Object>() {
                private Throwable error;

                @Override
                protected Object doInBackground(Void... voids) {
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        error = e.getCause();
                    } catch (Exception e) {
                        error = e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    if (error != null) {
                        listener.onRequestFailure(new RequestException(error));
                    } else {
                        listener.onRequestSuccess((R) result);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return null;
        }));
    }
}
