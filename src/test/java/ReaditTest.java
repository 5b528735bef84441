/*
 * Runs Readit's main on its own thread and plays the user's part through its Swing dialogs: it
 * picks the source file and output folder in two file choosers, then checks the text of each
 * message dialog and confirms it. The calls must follow the order in which Readit opens its
 * dialogs, because find keeps polling until a dialog with that title appears, so only the test
 * timeout ends a mismatch. Each test then joins the thread and checks what is left in the output
 * folder.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReaditTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * JUnit builds a new instance for each test, so each test starts its own fresh thread; a Thread
   * can be started only once.
   */
  private final Thread run = new Thread(() -> Readit.main(new String[0]));

  // Readit keeps its row state in statics that main never resets, so only this test assembles.
  @Test(timeout=60000)
  public void assemblesSourceIntoBothFilesInTheChosenFolder() throws Exception
  {
    File source = folder.newFile("prog.asm");
    File out = folder.newFolder("out");
    // Of these 22 source lines, one is blank and ADD D9 is reported as skipped, which leaves the
    // 20 rows expected below.
    Files.writeString(source.toPath(), String.join("\n",
      "MOVA D1 A2", "", "INC D2 A3", "ADD A2 D1 B3", "sub d3 a4 b5", "ADD D9 A1 B1", "DEC D4 A5",
      "OR D5 A6 B7", "AND D6 A7 B0", "XOR D7 A0 B1", "NOT D0 A1", "MOVB D1 B2", "LD D2 A3",
      "ST A4 B5", "LDI D6 B7", "ADI D7 A0 B3", "BRZ A1", "BRN A2", "JMP A1", "LRI D3 A4",
      "SRM D5 A6 B2", "SLM D7 A1 B4")+"\n");
    // Start the thread before choose is called, since find reads this thread's stack to tell when
    // it is blocked.
    run.start();
    choose("Select source file", source);
    choose("Select destination directory", out);
    answer("Line skipped: ADD D9 A1 B1");
    answer("Hex output file created in location: "+new File(out, "Hex_output.txt"));
    run.join();

    // Each row ends in CRLF, while the hex file has no terminator after its last line: 20 rows of
    // 4 hex digits give 80 digits, split 64 then 16.
    assertEquals(String.join("\r\n",
      "0000000001010000", "0000001010011000", "0000010001010011", "0000101011100101",
      "0000110100101000", "0001000101110111", "0001001110111000", "0001010111000001",
      "0001011000001000", "0001100001000010", "0010000010011000", "0100000000100101",
      "1001100110000111", "1000010111000011", "1100000000001000", "1100001000010000",
      "1110000000001000", "0010001011100000", "0001101101110010", "0001110111001100")+"\r\n",
      Files.readString(new File(out, "Machine_output.txt").toPath()));
    assertEquals("C210C00885C39987402520981842160815C113B811770D280AE5045302980050\r\n"
      +"1DCC1B7222E0E008", Files.readString(new File(out, "Hex_output.txt").toPath()));
  }

  @Test(timeout=60000)
  public void sourceThatFailsToOpenIsReportedAndWritesNothing() throws Exception
  {
    File source = new File(folder.getRoot(), "missing.asm");
    File out = folder.newFolder("out");
    run.start();
    choose("Select source file", source);
    choose("Select destination directory", out);
    answer("java.io.FileNotFoundException: "+source+" (No such file or directory)");
    run.join();
    // A failed open must leave the destination folder empty.
    assertEquals(0, out.list().length);
  }

  private void answer(String text) throws Exception
  {
    JOptionPane message = find("Message", JOptionPane.class);
    assertEquals(text, message.getMessage());
    // Setting the value on the event thread makes the option pane's dialog close.
    SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
  }

  private void choose(String title, File file) throws Exception
  {
    JFileChooser chooser = find(title, JFileChooser.class);
    SwingUtilities.invokeAndWait(() ->
      {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      });
  }

  // Waits for the showing dialog with this title and returns the first component of the type in it,
  // once Readit's thread blocks in the dialog's modal loop: hiding it sooner would leave that loop
  // running.
  private <T> T find(String title, Class<T> type) throws InterruptedException
  {
    while (true)
    {
      boolean blocked = false;
      // Readit's thread is blocked in a modal loop only while this frame is on its stack.
      for (StackTraceElement frame : run.getStackTrace())
        blocked |= frame.getClassName().equals("java.awt.WaitDispatchSupport");
      for (Window window : Window.getWindows())
        if (blocked && window.isShowing() && window instanceof Dialog
          && title.equals(((Dialog)window).getTitle()))
        {
          T found = inside(window, type);
          if (found != null) return found;
        }
      Thread.sleep(50);
    }
  }

  private static <T> T inside(Component component, Class<T> type)
  {
    // Depth-first search that returns the first match, and that match may be the component itself.
    if (type.isInstance(component)) return type.cast(component);
    if (component instanceof Container)
      for (Component child : ((Container)component).getComponents())
      {
        T found = inside(child, type);
        if (found != null) return found;
      }
    return null;
  }
}
