public class DependencyTable {

    // Pair i says that resource dependents[i] depends on resource ids[i].
    public int[] ids;
    public int[] dependents;
    public int count;
}
