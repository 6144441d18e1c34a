public final class KeyValuePair {
    public String key;
    public String value;

    public KeyValuePair(final String input) {
        // ^@key^Avalue
        key = input.substring(input.indexOf("\0") + 1, input.indexOf("\u0001"));
        value = input.substring(input.indexOf("\u0001") + 1, input.length());
    }
}
