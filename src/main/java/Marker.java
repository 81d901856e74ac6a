/**
 * Mutable singly linked node carrying five int fields, chained through next.
 */
public final class Marker {
    public Marker next;

    public int first;

    public int second;
    public int third;

    public int fourth;
    public int fifth;

    /**
     * Leaves next null and third through fifth at zero.
     */
    public Marker(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
