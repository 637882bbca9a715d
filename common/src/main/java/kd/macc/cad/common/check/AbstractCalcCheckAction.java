/*
 * Base for check actions: the caller sets a shared `CalcCheckContext`, and `execute` runs the
 * subclass's `doExecute`.
 */
package kd.macc.cad.common.check;

public abstract class AbstractCalcCheckAction {

    private CalcCheckContext context;

    public CalcCheckContext getContext() {
        return context;
    }

    public void setContext(CalcCheckContext context) {
        this.context = context;
    }

    public void execute() {
        doExecute();
    }

    protected abstract void doExecute();
}
