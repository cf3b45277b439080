public class Archive {

    // names of the archive's entries, opened one at a time on stream
    public String[] entries;
    public InputReader stream;
}
