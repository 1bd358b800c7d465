package com.ibm.cics.jcicsx;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This interface collects methods for a container that can have data written into it
 */
public interface WritableBITContainer extends WritableContainer<byte[]> {

  @Override
  WritableBITContainer put(byte[] data) throws CICSConditionException;

  @Override
  WritableBITContainer append(byte[] value) throws CICSConditionException;
  
  /**
   * @param append whether to append to the existing data or replace it
   * @param bufferSize size of the buffer
   * @return an {@link OutputStream} that can write to this container
   */
  default OutputStream asOutputStream(boolean append, int bufferSize) {  
    OutputStream o = new OutputStream() {
      private boolean needsPut = !append;      
      @Override
      public void write(int b) throws IOException {
        write(new byte[]{(byte)b},0,1);
      }
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        if (off < 0) {
          throw new IndexOutOfBoundsException("Negative offset specified: " + off);
        }
        if (len < 0) {
          throw new IndexOutOfBoundsException("Negative length specified: " + len);
        }
        if (off >= b.length) {
          throw new IndexOutOfBoundsException("Invalid offset specified: " + off);
        }
        if (off + len > b.length) {
          throw new IndexOutOfBoundsException("Invalid offset and length specified: " + off);
        }
        final byte[] delta;
        if (off == 0 && len == b.length) {
          delta = b;
        } else {
          delta = Arrays.copyOfRange(b, off, off + len);
        }
        try {
          if (needsPut) {
            needsPut = false;
            WritableBITContainer.this.put(delta);
          } else {
            WritableBITContainer.this.append(delta);
          }
        } catch(CICSConditionException e) {
          throw new CICSConditionIOException(e);
        }        
      }
      @Override
      public void close() throws IOException {
        if (needsPut) {
          needsPut = false;
          try {
            WritableBITContainer.this.put(new byte[0]);
          } catch(CICSConditionException e) {
            throw new CICSConditionIOException(e);
          }
        }
      }
    };
    return new BufferedOutputStream(o,bufferSize);
  }

  /**
   * Wraps this container with a {@link WritableContainer} that serializes objects of the specified class
   * in 'chunks' of a specified size.
   * 
   * Note writeable streams created by methods in this interface are buffered
   * @param chunkSize chunkSize size of the chunks to write
   * @return a {@link WritableContainer} that will use {@code serializer} to write data into this container
   */
  default <T> WritableContainer<T> with(Serializer<T> serializer, int chunkSize) {
    return new WritableContainer<T>(){

      @Override
      public String getName() {
        return WritableBITContainer.this.getName();
      }

      @Override
      public WritableContainer<T> append(T value) throws CICSConditionException, IOException {
        write(chunkSize, value, true);
        return this;
      }

      @Override
      public WritableContainer<T> prepend(T value) throws CICSConditionException, IOException {
        WritableBITContainer.this.with(serializer).prepend(value);
        return this;
      }
      
      @Override
      public WritableContainer<T> put(T value) throws CICSConditionException, IOException {
        write(chunkSize, value, false);
        return this;
      }
      
      private void write(int chunkSize, T value, boolean append) throws CICSConditionException, IOException {
        try (OutputStream w = WritableBITContainer.this.asOutputStream(append, chunkSize)) {
          serializer.serialize(value, w);
          w.flush();
        } catch (CICSConditionIOException cce) {
          throw new CICSConditionException(cce.getRespCode(), cce.getResp2(), cce);
        }
      }

      @Override
      public int getLength() throws CICSConditionException {
        return WritableBITContainer.this.getLength();
      }

      @Override
      public void delete() throws CICSConditionException {
        WritableBITContainer.this.delete();
      }

    };
    
  }
  
  
  /**
   * Wraps this container with a {@link WritableContainer} that serializes objects with {@code serializer}
   * @return an {@link WritableContainer} that can write to this container
   */
  default <T> WritableContainer<T> with(Serializer<T> serializer) {
    return new WritableContainer<T>(){

      @Override
      public String getName() {
        return WritableBITContainer.this.getName();
      }

      @Override
      public WritableContainer<T> append(T value) throws CICSConditionException, IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        serializer.serialize(value, b);
        WritableBITContainer.this.append(b.toByteArray());        
        return this;
      }

      @Override
      public WritableContainer<T> prepend(T value) throws CICSConditionException, IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        serializer.serialize(value, b);
        WritableBITContainer.this.prepend(b.toByteArray());
        return this;
      }
      
      @Override
      public WritableContainer<T> put(T value) throws CICSConditionException, IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        serializer.serialize(value, b);
        WritableBITContainer.this.put(b.toByteArray());
        return this;
      }
      
      @Override
      public void delete() throws CICSConditionException {
        WritableBITContainer.this.delete();
      }

      @Override
      public int getLength() throws CICSConditionException {
        return WritableBITContainer.this.getLength();
      }

    };
    
  }
  
  /**
   * Put data from {@code value} into this container using {@code serializer}
   * @param serializer
   * @param value
   * @throws IOException
   * @return this object
   */
  default <T> WritableBITContainer putWith(Serializer<T> serializer, T value) throws CICSConditionException, IOException {
    this.<T>with(serializer).put(value);
    return this;
  }
  
  
  /**
   * Put data from {@code value} into this container using {@code serializer} and using the supplied chunk value
   * of {@code chunkSize}
   * @param serializer
   * @param chunkSize
   * @param value
   * @throws IOException
   * @return this object
   */
  default <T> WritableBITContainer putWith(Serializer<T> serializer, int chunkSize, T value) throws CICSConditionException, IOException {
    this.<T>with(serializer, chunkSize).put(value);
    return this;
  }
    
  
  /**
   * Append data from {@code value} onto this container using {@code serializer}
   * @param serializer
   * @param value
   * @throws IOException
   * @return this object
   */
  default <T> WritableBITContainer appendWith(Serializer<T> serializer, T value) throws CICSConditionException, IOException {
    this.<T>with(serializer).append(value);
    return this;
  }
  
  
  
  /**
   * Append data from {@code value} onto this container using {@code serializer} and using the supplied chunk value
   * of {@code chunkSize}
   * @param serializer
   * @param chunkSize
   * @param value
   * @throws IOException
   * @return this object
   */
  default <T> WritableBITContainer appendWith(Serializer<T> serializer, int chunkSize, T value) throws CICSConditionException, IOException {
    this.<T>with(serializer, chunkSize).append(value);    
    return this;
  }  
  
  
}
