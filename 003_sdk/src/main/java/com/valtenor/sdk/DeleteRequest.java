/*
 * Runs a delete for this operation's path on the shared operation executor and reports the outcome
 * to a listener. executeWithListener stores the listener before starting the task, because the
 * task's callback reports through it. run cancels the task and marks the operation cancelled.
 */
package com.valtenor.sdk;

import android.os.Bundle;

class DeleteRequest extends BCOperation {
    
    
    private Bundle bundle;
    private OperationListener listener;
    private DeleteTask task;
    public Bundle getBundle() {
        if (bundle == null) this.bundle = new Bundle();
        return this.bundle;
    }
    
    public DeleteRequest() {
        
    }
    
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
    
    
    public void executeWithListener(OperationListener listener) {
        BCLog.Log.d("BCDeleteObjectsRequestOperation", "Executing operation "+this.getType());
        this.listener = listener;
        
        this.task = new DeleteTask();
        this.task.setPath(this.getPath());
        this.task.setCallback(this.callback);
        this.task.executeOnExecutor(OperationThreadPool.executor);
    }
    
    @Override
    public synchronized void run() {
        if (this.task != null) {
            this.task.cancel(true);
        }
        
        this.setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
    
    /**
     * On success the operation type is added to the bundle passed to the listener. Errors are
     * forwarded unchanged.
     */
    private OperationCallback callback = new OperationCallback() {
        
        @Override
        public void onSuccess() {
            Bundle b = getBundle();
            b.putSerializable("ValteNorSDK_OPERATION_TYPE", DeleteRequest.this.getType());
            listener.onOperationProgress(DeleteRequest.this, b);
        }
        
        @Override
        public void onError(BCError ex) {
            listener.onOperationError(DeleteRequest.this, ex);
        }
    };
}
