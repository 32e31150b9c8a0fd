// Stand-in for Huawei's hmf TaskCompletionSource (not served by any registry here): lets the
// other HMS stand-ins hand out tasks and complete them with a value or an exception.
package com.huawei.hmf.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        if (exception == null) {
            throw new NullPointerException("exception");
        }
        task.complete(null, exception);
    }
}
