public class GraphicsSurface extends Surface {
}
