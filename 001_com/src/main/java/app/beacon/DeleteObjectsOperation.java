/*
 * Deletes the operation's endpoint on a background DeleteTask and reports the result to the
 * OperationCallback given to execute. Success passes the bundle, tagged with the operation type,
 * to onOperationResult, and failure forwards the BCError. run cancels the task and marks the
 * operation cancelled.
 */
package app.beacon;

import android.os.Bundle;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;

public class DeleteObjectsOperation extends BCOperation {
    public DeleteTask deleteTask;

    public OperationCallback listener;

    public Bundle bundle;

    /**
     * Created on first use, so onDidFinish never hands the callback a null bundle.
     */
    public Bundle getBundle() {
        if (this.bundle == null) {
            bundle = new Bundle();
        }
        return this.bundle;
    }

    public void setBundle(Bundle value) {
        this.bundle = value;
    }

    public void execute(OperationCallback listener) {
        BCLog.Log.d("BCDeleteObjectsRequestOperation", "Executing operation %s", new Object[]{getType()});
        // Stored before the task starts, because taskListener reports through this field.
        this.listener = listener;
        deleteTask = new DeleteTask();
        deleteTask.setPath(getEndpoint());
        deleteTask.setListener(this.taskListener);
        deleteTask.executeOnExecutor(ThreadPools.executor);
    }

    @Override
    public synchronized void run() {
        // Null until execute has run, yet the state still becomes cancelled.
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }


    public PaginatorCallback taskListener = new PaginatorCallback() {
        @Override
        public void onDidFinish() {
            Bundle bundle = getBundle();
            bundle.putSerializable("ValteNorSDK_OPERATION_TYPE", getType());
            listener.onOperationResult(DeleteObjectsOperation.this, bundle);
        }

        @Override
        public void onDidFailWithError(BCError error) {
            listener.onOperationFailed(DeleteObjectsOperation.this, error);
        }
    };
}
