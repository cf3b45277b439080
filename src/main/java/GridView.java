public class GridView extends ListView {
}
