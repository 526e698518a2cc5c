/*
 * Maps the state words an instrument reports to a localized message, an English description and
 * two flags, enabled and logging. StringToState finds a constant by exact, case-sensitive match on
 * loggerString and returns null for unknown words, so "full" gives MEMFULL but "Full" gives null.
 */
package com.jalrivio.ruskin.L2.common;

import com.jalrivio.ruskin.common.l10n.Messages;

public enum L2State {
   DISABLED("disabled", Messages.RBRInstrumentState0, "Not enabled", false), 
   PENDING("pending", Messages.RBRInstrumentState1, "Schedule enabled", true, false), 
   LOGGING("logging", Messages.RBRInstrumentState2, "Logging in progress", true, true), 
   FINISHED("finished", Messages.RBRInstrumentState3, "Stopped, schedule complete", false), 
   STOPPED("stopped", Messages.RBRInstrumentState4, "Stopped, user request", false), 
   ERASING("erasing", Messages.RBRInstrumentState9, "Erasing memory", false), 
   NOTBLANK("notblank", Messages.L2State1, "Memory not cleared", false), 
   ERROR("error", Messages.RBRInstrumentState6, "Stopped, internal error", false), 
   MEMFULL("full", Messages.RBRInstrumentState5, "Stopped, memory full", true, true);

   private String loggerString;
   private String message;
   private String englishMessage;
   private boolean isEnabled;
   /**
    * The four-argument constructor leaves this false, so only LOGGING and MEMFULL, both built with
    * the five-argument one, have it true.
    */
   private boolean isLogging = false;

   L2State(String loggerString, String message, String englishMessage, boolean isEnabled) {
      this.loggerString = loggerString;
      this.message = message;
      this.englishMessage = englishMessage;
      this.isEnabled = isEnabled;
   }

   L2State(String loggerString, String message, String englishMessage, boolean isEnabled, boolean isLogging) {
      this(loggerString, message, englishMessage, isEnabled);
      this.isLogging = isLogging;
   }

   public String getMessage() {
      return message;
   }

   public String getEnglishMessage() {
      return englishMessage;
   }

   public String getLoggerString() {
      return loggerString;
   }

   public boolean isEnabled() {
      return isEnabled;
   }

   public boolean isLogging() {
      return isLogging;
   }

   @Override
   public String toString() {
      return message;
   }

   public static L2State StringToState(String state) {
      for (L2State currentState : L2State.values()) {
         // A null state throws NullPointerException here before any match is tried.
         if (state.equals(currentState.getLoggerString()))
            return currentState;
      }
      return null;
   }
}
