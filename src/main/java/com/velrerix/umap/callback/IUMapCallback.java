/*
 * Callback with start, typed success and CodeException failure notifications.
 */
package com.velrerix.umap.callback;

import com.velrerix.delivery.common.exception.CodeException;

public interface IUMapCallback<T> {
    void onStart();

    void onSuccess(T t);

    void onFail(CodeException e);
}
