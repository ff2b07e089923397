// Stand-in for the host platform's class of this name: the event before a form operation; it can be cancelled.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
