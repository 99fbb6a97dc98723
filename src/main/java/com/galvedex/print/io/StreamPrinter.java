/*
 * Writes to one printer output stream in two ways: raw bytes go straight to the stream, while text
 * and the reset command go through a writer that encodes with the given charset. Each writer use
 * flushes, so text and bytes reach the stream in call order.
 */
package com.galvedex.print.io;

import com.galvedex.print.log.LogFile;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class StreamPrinter {
  public OutputStream stream = null;
  public OutputStreamWriter writer = null;

  public StreamPrinter(OutputStream outStream, String charSet)
      throws IOException {
    writer = new OutputStreamWriter(outStream, charSet);
    stream = outStream;
  }

  //打印机初始化
  public void reset() throws IOException {
    // ESC @ (0x1b 0x40) is the ESC/POS initialize command. The writer encodes each value as a
    // char, which gives the same single bytes under ASCII-compatible charsets.
    writer.write(0x1b);
    writer.write(0x40);
    writer.flush();
  }

  //调用此方法发送byte数据
  public void sendBytes(byte[] data) {
      if (IminPrintUtils.isOpenLog == 1) {
          LogFile.write(LogFile.logDir, "Blue_print_" + Utils.getCurrentDate() + ".txt", Utils.getCurrentTime() + "--->: " + BytesUtil.bytesToHex(data)+"\n");
      }
      try {
          // Unlike writeBytes, this method flushes and swallows the IOException, so a failed send
          // shows only as a printed stack trace.
          stream.write(data);
          stream.flush();
      } catch (IOException e) {
          e.printStackTrace();
      }
  }
  //调用此方法发送byte数据
  public void writeBytes(byte[] data) throws IOException {
    stream.write(data);
  }

  public void writeText(String msg) throws IOException
  {
      writer.write(msg);
      writer.flush();
  }
  
}
