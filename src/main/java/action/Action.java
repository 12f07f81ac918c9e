/*
 * Base for units of work that read their inputs and write their result through an attached
 * ActionData bag, indexed by ActionKey. A bag must be attached with attachData or setData before
 * getValue, putValue or setResult are called. Subclasses implement execute and may override
 * handleError.
 */
package action;

public abstract class Action implements Cloneable {
    /**
     * The default is 1, so reading the result before setResult has run yields 1.
     */
    public static final ActionKey<Integer> KEY_STATE_RESULT = new ActionKey<>("KeyStateResult", 1);

    private ActionData data;

    public void attachData(ActionData bag) {
        this.data = bag;
    }

    protected void setResult(int result) {
        putValue(KEY_STATE_RESULT, result);
    }

    public void clearData(){
        this.data = null;
    }

    @Override
    public Object clone(){
        try {
            // Object.clone copies the fields one by one, so a clone refers to the same ActionData
            // as the original until setData or attachData gives it another.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new Error("Clone Action Object Failed");
        }
    }

    protected <T> T getValue(ActionKey<T> key) {
        if(this.data == null)
            throw new NullPointerException("Action.mData is not initialized");
        return this.data.get(key);
    }

    public ActionData getData(){
        return this.data;
    }

    public String getName(){
        return getClass().getName();
    }

    /**
     * User need to override it, or else default throw UnsupportOperator
     */
    public void handleError(){
        throw new UnsupportedOperationException(getName() + " : Error handler is default unsupported");
    }

    public abstract boolean execute();

    protected <T> void putValue(ActionKey<T> key, T value) {
        if(this.data == null)
            throw new NullPointerException("Action.mData is not initialized");
        this.data.put(key, value);
    }

    public void setData(ActionData data){
        this.data = data;
    }
}
