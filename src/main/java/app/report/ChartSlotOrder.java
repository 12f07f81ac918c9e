/*
 * Orders chart slots for sorting: higher priority first, then slot 0 ahead of all others, then
 * pinned before unpinned, then ascending slot number. position is stored and exposed but never
 * compared.
 */
package app.report;

import androidx.annotation.NonNull;

public class ChartSlotOrder implements Comparable<ChartSlotOrder> {
    private int slot;
    private int priority;
    private int position;
    private boolean pinned;

    public ChartSlotOrder(int slot, int priority, int position, boolean pinned){
        this.slot = slot;
        this.priority = priority;
        this.position = position;
        this.pinned = pinned;
    }

    @Override
    public int compareTo(@NonNull ChartSlotOrder another) {
        // Returning 1 when this priority is lower puts it later. For example, priority 3 against 5
        // returns 1, so the priority-5 entry sorts first.
        if(priority < another.getPriority()){
            return 1;
        } else if(priority == another.getPriority()){
            // At equal priority, slot 0 wins even against a pinned entry, because this test runs
            // before the pinned test.
            if(slot == 0 && another.getSlot() != 0) {
                return -1;
            } else if(another.getSlot() == 0 && slot != 0) {
                return 1;
            } else if (pinned && !(another.isPinned())){
                return -1;
            } else if (!pinned && (another.pinned)){
                return 1;
            } else if (slot < another.getSlot()) {
                return -1;
            } else{
                return slot == another.getSlot() ? 0 : 1;
            }
        }else{
            return -1;
        }
    }

    public int getPriority() {
        return priority;
    }

    public int getSlot() {
        return slot;
    }


    public int getPosition() {
        return position;
    }

    public boolean isPinned(){
        return pinned;
    }
}
