public class Details {

    // the text the event's message starts from (opcode 16); the opcodes append to it
    public TextBuffer info = new TextBuffer(1, 0, 2);
}
