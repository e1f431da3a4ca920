/*
 * Mutable counts for a transfer, the total due and the amount sent so far, compared and hashed by
 * both fields.
 */
package app.device;

public final class BackplateProgress {
    private int total;
    private int transmitted;

    public BackplateProgress(int total, int transmitted) {
        this.total = total;
        this.transmitted = transmitted;
    }

    public final int getTotal() {
        return this.total;
    }

    public final int getTransmitted() {
        return this.transmitted;
    }

    public final void setTotal(int total) {
        this.total = total;
        // A new total starts a fresh count, so the sent amount drops back to zero; callers setting
        // both must set the total first or the sent value is lost.
        this.transmitted = 0;
    }

    public final void setTransmitted(int transmitted) {
        this.transmitted = transmitted;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof BackplateProgress) {
                BackplateProgress other = (BackplateProgress) obj;
                if (this.total == other.total && this.transmitted == other.transmitted) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For total 10 and transmitted 3 this gives 313, and the value moves whenever a setter
        // runs.
        return (this.total * 31) + this.transmitted;
    }

    @Override
    public String toString() {
        return "BackplateProgress(total=" + this.total + ", transmitted=" + this.transmitted + ")";
    }
}
