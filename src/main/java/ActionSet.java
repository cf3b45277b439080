/**
 * The actions of one set kind, built by GameEngine.initNodeTable.
 */
public class ActionSet {

    public int kind;
    public Action[] actions;
}
