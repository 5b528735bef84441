/*
 * Assembles a text file of instructions into 16-bit machine words, with the source file and output
 * directory picked through two Swing dialogs. main reads the source line by line and hands each
 * line to changeAndWrite, which splits it into a mnemonic and up to three register operands, then
 * builds a word of 7 opcode bits and three 3-bit register fields and appends it to
 * Machine_output.txt. The same word, as four hex digits, is collected in the shared printString
 * and written to Hex_output.txt sixteen words per line, with the shared counter line tracking how
 * many are pending. Both output streams must be open before the first changeAndWrite call.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Readit
{
  private static BufferedOutputStream output, hexOutput;
  /**
   * Number of hex words in printString since it was last written; reset to 0 once it reaches 16.
   */
  private static int line=0;
  /**
   * Hex words waiting to be written, newest first.
   */
  private static String printString="";
  /**
   * Matched by index against machcode, so both arrays must keep the same order and length; lookup
   * ignores case.
   */
  private static String[] mnemonics=
    {"MOVA","INC","ADD","SUB","DEC","OR",
      "AND","XOR","NOT","MOVB","LD","ST","LDI","ADI",
      "BRZ","BRN","JMP","LRI","SRM","SLM"};
  private static String[] machcode=
    {"0000000","0000001","0000010","0000101","0000110","0001000",
      "0001001","0001010","0001011","0001100","0010000","0100000",
      "1001100","1000010","1100000","1100001","1110000",
      "0010001","0001101","0001110"};
  /**
   * Indexed by the register digit, so only digits 0 to 7 map to a code.
   */
  private static String[] regcode=
    {"000","001","010","011","100","101","110","111"};

  public static void main(String args[])
  {
    try
    {
      File sourceFile = null;
      File sourceDirectory = null;
      File selectedFile = null;
      String aLine="";
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Select source file");
      if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
      {
        sourceFile = chooser.getSelectedFile();
        sourceDirectory = chooser.getCurrentDirectory();
      }
      else
            JOptionPane.showMessageDialog(null, 
            	"You choose not to hit ok");

      // The second dialog reuses the chooser, limited to directories and opening where the source
      // file was.
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      // If the first dialog was cancelled, sourceFile stays null and opening it below falls into
      // the catch, before either output file is created.
      chooser.setCurrentDirectory(sourceDirectory);
      chooser.setDialogTitle("Select destination directory");
      chooser.setAcceptAllFileFilterUsed(false);
      if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
      {
        selectedFile = chooser.getSelectedFile();
        BufferedReader br = new BufferedReader(new FileReader(sourceFile));
        // Both files are created, or overwritten, in the chosen directory.
        output = new BufferedOutputStream(new FileOutputStream(selectedFile+File.separator+"Machine_output.txt"));
        hexOutput = new BufferedOutputStream(new FileOutputStream(selectedFile+File.separator+"Hex_output.txt"));
        while((aLine = br.readLine()) != null)
        {
          changeAndWrite(aLine);
        }
        // Writes the last, possibly partial, group of hex words, with no trailing line break.
        writeit(printString,hexOutput);
        JOptionPane.showMessageDialog(null, 
            	"Hex output file created in location: "+selectedFile+File.separator+"Hex_output.txt");
        br.close();
        output.close();
        hexOutput.close();
      }
      else
            JOptionPane.showMessageDialog(null, 
            	"You choose not to hit ok");
    }
    
    catch(Exception e)
    {
      System.out.println(e);
      JOptionPane.showMessageDialog(null, e.toString());
    }

  }

  /**
   * Any exception prints a trace, names the line to the user unless it is blank, and skips it with
   * nothing written. Registers are read as two characters: a letter and one digit.
   */
  private static void changeAndWrite( String instruction)
  {
    try
    {
      int start=0, pointin, spaceit=0;
      String opcode="",dest="",aReg="",bReg="",mnemonic="",operand1="",operand2="",
               temp="",outdata="";
      boolean found=false;  
      // find code word
      pointin=instruction.indexOf(" ");
      //checks if space exist
      if (pointin>0) mnemonic=instruction.substring(0,pointin).toLowerCase();
      else mnemonic=instruction.toLowerCase();
      // With no space, pointin is -1, so start is 0 and the operand scan restarts at the beginning
      // of the line; for a lone "INC" the characters "in" are read and then dropped as not a
      // register.
      start = pointin+1;
      // find dest
      if (instruction.indexOf(" ",start) > 0)
      { 
        spaceit=instruction.indexOf(" ",start);
        dest=instruction.substring(start,spaceit);
      }
      else
      {
        //since no space does exist then if it is a register we want the dest
        dest=instruction.substring(start,start+2).toLowerCase();
        // checks if it is a register
        if (dest.charAt(0)!='d' && 
            dest.charAt(0)!='a' && dest.charAt(0)!='b') dest="";
        // The last token is taken as exactly two characters, and found stops any further operand
        // scanning.
        found=true;
      }



      // finds operand1
      start=spaceit+1;
      if(!found)
        if (instruction.indexOf(" ",start) > 0)
        { 
          spaceit=instruction.indexOf(" ",start);
          operand1=instruction.substring(start,spaceit);
        }
        else
        {
          // A final operand shorter than two characters throws here and the line is skipped.
          operand1=instruction.substring(start, start+2);
          found=true;
          
        }

      // finds operand2
      start=spaceit+1;
      if(!found)
          operand2=instruction.substring(start, start+2);
      for (int i=0;i<mnemonics.length;i++)
            if(mnemonic.compareTo(mnemonics[i].toLowerCase())==0)
            {
              opcode=machcode[i];
              break;
            }
      // finds register number of source and destination
      String subDest,subA,subB;
      // A digit 8 or 9 throws ArrayIndexOutOfBoundsException and a non-digit throws
      // NumberFormatException, both skipping the line; this runs before the opcode check, so a bad
      // register on an unknown mnemonic skips the line rather than exiting.
      if (dest.compareTo("")!=0)
      {
        temp=""+dest.charAt(1);
        subDest=regcode[Integer.parseInt(temp)];
      }
      else subDest=regcode[0];
      if (operand1.compareTo("")!=0)
      {
        temp=""+operand1.charAt(1);
        subA=regcode[Integer.parseInt(temp)];      
      }
     else subA=regcode[0];
     if (operand2.compareTo("")!=0)
     {
        temp=""+operand2.charAt(1);
        subB=regcode[Integer.parseInt(temp)];
      }
      else subB=regcode[0];
      // find prefix registers
      String pre1="",pre2="",pre3="";
      // Fields are filled by register letter, not position: for "ADD D1 B3 A2" the D, A and B
      // fields get 001, 010 and 011; a letter that is absent gives 000.
      pre1=findIt("D",dest,operand1,operand2,subDest,subA,subB);
      pre2=findIt("A",dest,operand1,operand2,subDest,subA,subB);
      pre3=findIt("B",dest,operand1,operand2,subDest,subA,subB);
      dest=pre1;
      aReg=pre2;
      bReg=pre3;
      if (opcode.compareTo("")==0)
      {
        JOptionPane.showMessageDialog(null, 
        	"Wrong assembler!!! Program exiting");
        // Lines already written are on disk because writeit flushes each byte.
        System.exit(0);
      }
      // concat the string together
      outdata=opcode+dest+aReg+bReg;
      // write word to output file
      writeit(outdata+"\r\n",output);
      // from binary string to integer to hex string
      int decimal = Integer.parseInt(outdata, 2);
      String hexStr = Integer.toHexString(decimal);
      if(hexStr.length()<4)
      {
        int diff=4-hexStr.length();
        for(int i=0;i<diff;i++)
            hexStr="0"+hexStr;
      }
      hexStr=hexStr.toUpperCase();  
       
      // Sixteen words fill a hex line; on the seventeenth the buffered line is written and the new
      // word starts the next one.
      if(line< 0x10)
      {
        // make the line proper order
        
        addToString(hexStr);
        line++;
      }
      else
      {
        line=0;
        writeit(printString+"\r\n",hexOutput);
        printString="";
        addToString(hexStr);
        line++;
      }

    }
    catch(Exception e)
    {
      e.printStackTrace();
      if (instruction.trim().length()>0)
        JOptionPane.showMessageDialog(null, 
        	"Line skipped: "+instruction);
    }

  }
  /**
   * Prepends data to printString in its original character order, so words collect newest first:
   * adding "0453" then "1C00" gives "1C000453".
   */
  private static void addToString(String data)
  {
    for (int i=0;i<data.length();i++)
      printString=data.charAt(data.length()-1-i)+printString;
  }
  // returns the register code of the first operand whose letter matches reg
  private static String findIt(String reg, String dest,String operand1,String operand2,String preD,
                                String preA, String preB)
  {
    char find=reg.toLowerCase().charAt(0);
   
     if (dest.compareTo("")!=0)
      if (dest.toLowerCase().charAt(0)==find) return preD;
    if (operand1.compareTo("")!=0)
      if(operand1.toLowerCase().charAt(0)==find) return preA;
    if (operand2.compareTo("")!=0)
      if(operand2.toLowerCase().charAt(0)==find) return preB;
    // Also returned when no operand starts with the letter, so absent fields encode register 0.
    return regcode[0];
  }
  /**
   * Writes each char as one byte (its low 8 bits) and flushes after every byte; write errors are
   * printed and not passed on, so the caller carries on.
   */
  private static void writeit(String data, BufferedOutputStream toWrite)
  {
    try
    {
      for(int i=0;i<data.length();i++)
      {
        toWrite.write(data.charAt(i));
        toWrite.flush();
      }
    }
    catch (Exception e)
      {System.out.println(e);}
  }
}
