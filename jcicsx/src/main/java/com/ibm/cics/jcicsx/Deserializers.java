package com.ibm.cics.jcicsx;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * Class containing some predefined Deserializers for commonly used types
 */
public final class Deserializers {

  private Deserializers() {}
  
  /**
   * Gets a {@link Deserializer} that can turn the contents of Container into a String
   * @param cs character set to read the data in as
   * @return a {@link Deserializer} that can read data from a {@link java.io.InputStream} and convert it into a string
   */
  public static Deserializer<String> stringDeserializer(Charset cs) {
    return new Deserializer<String>(){
      @Override
      public String deserialize(InputStream i) throws CICSConditionIOException, IOException {
        InputStreamReader reader = new InputStreamReader(i, cs);
        StringWriter str = new StringWriter();
        int numCharsRead = -1;
        char [] buff = new char[4096];
        while ((numCharsRead = reader.read(buff)) != -1) {
          str.write(buff, 0, numCharsRead);
        }
        String ret = str.toString();
        return "".equals(ret) ? null : ret;
      }
    };
  }  
  
}
