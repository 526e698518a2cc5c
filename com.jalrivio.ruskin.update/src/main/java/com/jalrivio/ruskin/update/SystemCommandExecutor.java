package com.jalrivio.ruskin.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an outside program (the command list is the program followed by its arguments, each passed
 * as one argument) and keeps what it wrote to standard output and standard error.
 */
public class SystemCommandExecutor
{
  private final List<String> commandInformation;
  private final StringBuilder standardOutput = new StringBuilder();
  private final StringBuilder standardError = new StringBuilder();

  public SystemCommandExecutor(List<String> commandInformation)
  {
    this.commandInformation = new ArrayList<String>(commandInformation);
  }

  /**
   * Starts the program, waits for it to end and returns its exit code. Both output streams are
   * read on their own threads, so a program that fills one of them does not block.
   */
  public int executeCommand() throws IOException, InterruptedException
  {
    Process process = new ProcessBuilder(commandInformation).start();
    process.getOutputStream().close();

    Thread out = gobble(process.getInputStream(), standardOutput);
    Thread err = gobble(process.getErrorStream(), standardError);

    int exitValue = process.waitFor();
    out.join();
    err.join();
    return exitValue;
  }

  private static Thread gobble(final InputStream stream, final StringBuilder target)
  {
    Thread thread = new Thread("SystemCommandExecutor stream")
    {
      @Override
      public void run()
      {
        char[] buffer = new char[1024];
        try (Reader reader = new InputStreamReader(stream))
        {
          int n;
          while ((n = reader.read(buffer)) != -1)
          {
            synchronized (target)
            {
              target.append(buffer, 0, n);
            }
          }
        } catch (IOException e)
        {
          // the process ended and closed its stream
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  public StringBuilder getStandardOutputFromCommand()
  {
    return standardOutput;
  }

  public StringBuilder getStandardErrorFromCommand()
  {
    return standardError;
  }
}
