public final class DClosure {
    public DClosure next;

    public int first;

    public int second;
    public int third;

    public int fourth;
    public int fifth;

    /**
     * Only first and second are set; third through fifth start at zero.
     */
    public DClosure(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
