/*
 * Prompts for a password and returns it, or returns null at the end of input.
 */
package ch.dunes.tools.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a password from the console without echo, or a plain line when no console is attached.
 */
public class PasswordField {
  public static String getPassword(String prompt) throws IOException {
    Console console = System.console();
    // System.console() is null when the program has no terminal, for example when its input is
    // redirected.
    if (console == null) {
      System.out.print(prompt);
      return new BufferedReader(new InputStreamReader(System.in)).readLine();
    }
    // The prompt is a format string here, so any percent sign in it must be doubled.
    char[] password = console.readPassword(prompt);
    return password == null ? null : new String(password);
  }
}
