/*
 * Holds a session id and a fixed array of report files, with the first file acting as the main one
 * for its name and path. It keeps a private copy of attributes taken at construction, and a
 * removal step logs and deletes every file in the array.
 */
package com.crashlytics.android.e;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class z implements o0 {
  private final File[] files;
  private final Map<String, String> customAttributes;
  private final String sessionId;
  
  public z(String sessionId, File[] files) {
    this.files = files;
    customAttributes = new HashMap<>(p0.g);
    this.sessionId = sessionId;
  }
  
  @Override
  public Map<String, String> a() { return Collections.unmodifiableMap(customAttributes); }

  @Override
  public File[] b() { return files; }

  /**
   * Needs at least one file: with an empty array this and f() throw
   * ArrayIndexOutOfBoundsException.
   */
  @Override
  public String c() { return files[0].getName(); }

  @Override
  public String d() { return sessionId; }

  @Override
  public o0.a e() { return o0.a.JAVA; }

  @Override
  public File f() { return files[0]; }

  @Override
  public void remove() {
    File[] reportFiles = files;
    for (File value : reportFiles) {
      h.a.a.a.c.p().k("CrashlyticsCore", "Removing invalid report file at " + value.getPath());
      value.delete();
    } 
  }
}
