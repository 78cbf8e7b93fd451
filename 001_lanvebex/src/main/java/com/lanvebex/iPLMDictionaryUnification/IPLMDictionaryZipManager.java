/*
 * Packs files into zip archives, unpacks archives into a shared temporary folder, and compresses
 * strings with GZIP and Base64. The zip builders either write an archive to disk, keeping each
 * entry's path as passed or relative to a base folder, or return the archive as a byte array whose
 * entries use only the file's base name. Unpacking reads a zip file or a byte slice of one. Each
 * entry is written under the folder from getCustoTmpDir, and checkEntryPath runs first to reject
 * names that resolve outside it. The folder scanner supplies absolute file paths to the
 * folder-based builders.
 */
package com.lanvebex.iPLMDictionaryUnification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class IPLMDictionaryZipManager
{
  public IPLMDictionaryZipManager()
  {
  }
  
  /* Load a file into a byte array */
  public byte[] fileToByteArray (String filename) throws Exception
  {
    byte[] byteArray;
    long   length;
    File   f = null;
    
    // Null and empty names are rejected up front because a File built from them would not name a
    // readable file.
    if (filename == null || (filename != null && filename.isEmpty())) {
      throw new Exception ("Invalid file name");
    }
 
    f = new File (filename);
    
    /* Create byte array large enough to hold the content of the file. Use long as file length
       * can be more than largest int value.
       */
      length = f.length();
      
     /* Is file too large ? */
     if (length > Integer.MAX_VALUE) {
        throw new Exception ("File too large");
     }
      
     // A missing file gets past the size check, since File.length gives 0 for it, and fails here
     // with FileNotFoundException.
     FileInputStream is = new FileInputStream(f);
 
      byteArray = new byte[(int)length];
      int offset = 0;
      int numRead = 0;
      // A single read may return fewer bytes than asked for, so the loop keeps filling from the
      // current offset until the array is full or read returns -1 at end of stream.
      while ((offset < byteArray.length) && ((numRead = is.read(byteArray, offset, byteArray.length - offset)) >= 0))
      {
          offset += numRead;
      }

      // Ensure all the bytes have been read in
      if (offset < byteArray.length) {
        // This is reached when the file shrank after its length was taken. For example, a length
        // of 100 with only 80 bytes left ends the loop at offset 80.
        throw new Exception("Error reading " + filename);
      }
 
      // Close the input stream and return bytes
      is.close();
      return byteArray;

  }
  
  /* Write a byte array in a file */
  void byteArrayToFile (byte[] bytes, String filename) throws Exception
  {
    File f = new File (filename);
    
    // FileOutputStream truncates an existing file. The try block closes the stream even when the
    // write fails.
    try (OutputStream out = new FileOutputStream(f)) {
      out.write(bytes);
    }

  }
  
  /************************************************************/
  /* Zip methods                                              */
  /************************************************************/
  public void createZip (ArrayList<String> source_files, String zip_file_name) throws Exception
  {
      if (source_files != null && zip_file_name != null) {

        BufferedInputStream origin  = null;
        // Each entry is named with the path string exactly as given, so absolute paths stay
        // absolute inside the archive.
        FileOutputStream    dest    = new FileOutputStream(zip_file_name);
        ZipOutputStream     out     = new ZipOutputStream(new BufferedOutputStream(dest));
         
        byte[] data = new byte[ZIP_BUFFER_SIZE];
         
        for (String file : source_files) {
            System.out.println("Adding: " + file);
            FileInputStream fi = new FileInputStream(file);
            origin = new BufferedInputStream(fi, ZIP_BUFFER_SIZE);

            ZipEntry entry = new ZipEntry(file);
            out.putNextEntry(entry);
            int count;

            // Copies the file in blocks of ZIP_BUFFER_SIZE. The count returned by read limits each
            // write so a short last block writes no stale bytes.
            while ((count = origin.read(data, 0, ZIP_BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
        }

        // Closing finishes the last entry and writes the zip central directory. Without it the
        // archive on disk cannot be opened.
        out.close();

      }
      return;

  }
  
  private void createZipRelPath (String basePath, ArrayList<String> source_files, String zip_file_name) throws Exception
  {
      if (source_files != null && zip_file_name != null) {

        BufferedInputStream origin  = null;
        FileOutputStream    dest    = new FileOutputStream(zip_file_name);
        ZipOutputStream     out     = new ZipOutputStream(new BufferedOutputStream(dest));
         
        byte[] data = new byte[ZIP_BUFFER_SIZE];
         
        for (String filePath : source_files) {
            System.out.println("Adding: " + filePath);
            FileInputStream fi = new FileInputStream(filePath);
            origin = new BufferedInputStream(fi, ZIP_BUFFER_SIZE);
            // Strips the absolute base path plus one separator. For example, base "/data/dico" and
            // file "/data/dico/sub/a.xml" give the entry "sub/a.xml". The file paths must
            // therefore be absolute and lie under basePath.
            String fileZipEntryPath = filePath.substring(new File(basePath).getAbsolutePath().length()+1, filePath.length());
            ZipEntry entry = new ZipEntry(fileZipEntryPath);
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, ZIP_BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
        }

        out.close();

      }
      return;

  }
  
  /* Zip a folder and its contents into a zip file on disk */
  public void createZip (String folder, String zip_file_name, boolean bLooping) throws Exception
  {
      if (folder != null && ! folder.isEmpty()) {
        if (zip_file_name != null && ! zip_file_name.isEmpty()) {
          // The folder scan returns absolute paths, which is the form the relative-path builder
          // needs. When bLooping is true, subfolders are included and keep their relative layout.
          createZipRelPath (folder, getFolderFilesNames(folder, bLooping), zip_file_name);
        }
      }
      return;

  }
    
  /* Zip a folder's files, just zip files */
  public byte[] createZip (String folder) throws Exception
  {
    // Only the folder's direct files are zipped. Subfolders are skipped, not entered.
    return createZip (getFolderFilesNames(folder, false));
  }
  
  /* Zip a list of files */
  public byte[] createZip (ArrayList<String> files) throws Exception
  {
    ByteArrayOutputStream byteOutArray = new ByteArrayOutputStream();
    ZipOutputStream zipOutputStream = new ZipOutputStream(byteOutArray);
    File inFile;
    ZipEntry entry;
    String fileName;
       
    byte[] byteArray = null;

    for (String filename : files) {
      inFile = new File(filename);
      // Entries keep only the base name. Two files with the same name from different folders
      // produce a duplicate entry, and ZipOutputStream rejects that with a ZipException.
      fileName = inFile.getName();
      entry = new ZipEntry(fileName);
      zipOutputStream.putNextEntry(entry);
      zipOutputStream.write (fileToByteArray(filename));
    }
    // The stream must be closed before toByteArray so the returned bytes include the central
    // directory.
    zipOutputStream.close();
    byteArray = byteOutArray.toByteArray();
    return byteArray;
  }
  
  /************************************************************/
  /* Unzip methods, zip is a file                             */
  /************************************************************/

    public ArrayList<String> readZip (String zipfile, boolean bSequential, String suffix) throws Exception
  {
    // Delegate the read function at the indicated level
    ArrayList<String> alExtractedFiles = new ArrayList<String>();

    // Sequential reading walks the local entry headers with ZipInputStream. Random reading opens
    // the file with ZipFile, which reads the central directory.
    if (bSequential) {
        alExtractedFiles = readZipSequential (zipfile, suffix);
    } else{
        alExtractedFiles = readZipRandom (zipfile, suffix);
    }

    return alExtractedFiles;

  }
  /* Unzip a byte array representation of a zip file */
  public ArrayList<String> readZip (byte[] input_bytes, int startIndex, int zipSize, String suffix) throws Exception
  {
      // Always do a sequential read
      return readZipSequential (input_bytes, startIndex, zipSize, suffix);
  }
  
  
    
    /* Read a zip file sequentially, files will be extracted into temp directory */
  private ArrayList<String> readZipSequential (String zipfile, String suffix) throws Exception
  {
 
    ArrayList<String> alExtractedFiles = new ArrayList<String>();

    if (zipfile != null && ! zipfile.isEmpty())  {  

        BufferedOutputStream dest = null;
        FileInputStream fis = new FileInputStream(zipfile);
        // Entry names are decoded as UTF-8.
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis), Charset.forName("UTF-8"));
        ZipEntry entry;

        while ((entry = zis.getNextEntry()) != null) {
          // TODO: filter if only a part of the zip is needed
          String filename;
          if (suffix != null && ! suffix.isEmpty()) {
              // The suffix is appended after the full entry name, so "a.xml" with suffix ".tmp"
              // becomes "a.xml.tmp".
              filename = entry.getName() + suffix;
          }
          else {
              filename = entry.getName();
          }
          String tmpDir = getCustoTmpDir();
          // The name is joined to the temporary folder as a plain string. The checkEntryPath call
          // that follows rejects names such as "../x" whose canonical form leaves that folder, and
          // throws before anything is written.
          filename = tmpDir + filename;
          System.out.println(">> Extracting: " + entry);
          int count;
          byte data[] = new byte[BUFFER_SIZE];
          // write the files to the disk
          checkEntryPath(tmpDir, filename);
          if (entry.isDirectory()) {
            new File(filename).mkdirs();
            continue;
          }
          // Parent folders are created here because an archive may hold "sub/a.xml" without a
          // separate "sub/" directory entry.
          new File(filename).getParentFile().mkdirs();
          FileOutputStream fos = new FileOutputStream(filename);
          dest = new BufferedOutputStream(fos, BUFFER_SIZE);
          // ZipInputStream.read returns -1 at the end of the current entry, not the whole archive,
          // so this loop copies exactly one entry.
          while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
             dest.write(data, 0, count);
          }
          dest.flush();
          dest.close();
          alExtractedFiles.add(filename);
        }
        zis.close();

    }
    return alExtractedFiles;
    
    
  }
    
    /* Read a zip file sequentially, files will be extracted into temp directory */
  private ArrayList<String> readZipSequential (byte[] zipfile, int startIndex, int zipSize, String suffix) throws Exception
  {
 
    // Read the entries in zip without extracting them in memory
    // Save them in disk in a temp directory

    ArrayList<String> alExtractedFiles = new ArrayList<String>();

    // An empty or absent slice returns an empty list without reading anything.
    if (zipfile != null && startIndex > -1 && zipSize > 0)  {  
      // Reads only the zipSize bytes starting at startIndex, so a zip embedded inside a larger
      // buffer can be unpacked in place.
      ByteArrayInputStream bais = new ByteArrayInputStream (zipfile, startIndex, zipSize);
      BufferedInputStream bis = new BufferedInputStream(bais);

        BufferedOutputStream dest = null;
         // Without a charset argument, ZipInputStream decodes entry names as UTF-8.
         ZipInputStream zis = new ZipInputStream (bis);
        ZipEntry entry;

        while ((entry = zis.getNextEntry()) != null) {
          // TODO: filter if only a part of the zip is needed
          String filename;
          if (suffix != null && ! suffix.isEmpty()) {
              filename = entry.getName() + suffix;
          }
          else {
              filename = entry.getName();
          }
          String tmpDir = getCustoTmpDir();
          filename = tmpDir + filename;
          System.out.println(">> Extracting: " + entry);
          int count;
          byte data[] = new byte[BUFFER_SIZE];
          // write the files to the disk

          checkEntryPath(tmpDir, filename);
          if (entry.isDirectory()) {
            new File(filename).mkdirs();
            continue;
          }
          new File(filename).getParentFile().mkdirs();
          FileOutputStream fos = new FileOutputStream(filename);

          dest = new BufferedOutputStream(fos, BUFFER_SIZE);
          while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
             dest.write(data, 0, count);
          }
          dest.flush();
          dest.close();
          
          alExtractedFiles.add(filename);

        }
        zis.close();

    }
    return alExtractedFiles;
    
    
  }
    
  private ArrayList<String> readZipRandom (String zipfile, String suffix) throws Exception
  {
   
    ArrayList<String> alExtractedFiles = new ArrayList<String>();

    if (zipfile != null && ! zipfile.isEmpty())  {  

      BufferedOutputStream dest = null;
      BufferedInputStream zis = null;
      
      // ZipFile lists entries from the central directory, in the order recorded there.
      ZipFile zf = new ZipFile(zipfile);
      Enumeration<? extends ZipEntry> zipEntries = zf.entries();
      ZipEntry zipEntry = null;
      
       while (zipEntries.hasMoreElements()) {
            zipEntry = zipEntries.nextElement();
            // TODO: filter if only a part of the zip is needed
            String filename;
            if (suffix != null && ! suffix.isEmpty()) {
                filename = zipEntry.getName() + suffix;
            }
            else {
                filename = zipEntry.getName();
            }
            String tmpDir = getCustoTmpDir();
            filename = tmpDir + filename;

        System.out.println("MFL - Extracting: " + zipEntry);
        int count;
        byte data[] = new byte[BUFFER_SIZE];
        // write the files to the disk
        checkEntryPath(tmpDir, filename);
        if (zipEntry.isDirectory()) {
          new File(filename).mkdirs();
          continue;
        }
        new File(filename).getParentFile().mkdirs();
        // Each entry gets its own input stream from the ZipFile. That stream is closed after
        // copying, before the next entry.
        zis = new BufferedInputStream (zf.getInputStream(zipEntry));
        FileOutputStream fos = new FileOutputStream(filename);
        dest = new BufferedOutputStream(fos, BUFFER_SIZE);
        while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
          dest.write(data, 0, count);
        }
        dest.flush();
        dest.close();
        zis.close();
        alExtractedFiles.add(filename);

       }
       // Closing the ZipFile releases the archive once every entry is written.
       zf.close();

    }
    return alExtractedFiles;
    
    
  }
  
  /* Scan a folder to get a list of files name */
  ArrayList<String> getFolderFilesNames (String folder, boolean bLoop) throws Exception
  {
    ArrayList<String> filesNames = new ArrayList<String>();
    File inFolder;
    File[] folderFiles;
    // A null or empty folder name falls to the else branch and throws.
    if (folder != null && ! folder.isEmpty()) {
      inFolder = new File(folder);
      folderFiles = inFolder.listFiles();
      for (int i = 0; i < folderFiles.length; i++) {
        // Plain files always pass. Directories pass only when bLoop is true, and then they are
        // recursed into rather than added themselves.
        if (!folderFiles[i].isDirectory() || bLoop) {
            if (folderFiles[i].isDirectory() && bLoop) {
                // Recursion uses absolute paths, so every returned name is absolute at every
                // depth.
                filesNames.addAll(getFolderFilesNames(folderFiles[i].getAbsolutePath(), bLoop));
            }
            else {
                filesNames.add(folderFiles[i].getAbsolutePath());
            }
        }
      }
    }
    else {
      throw new Exception ("Invalid folder name");
    }
    return filesNames;
  }
  /* Ensure an extracted file path stays inside its extraction folder */
  private void checkEntryPath(String dir, String filePath) throws Exception {
        // Canonical forms resolve "..", "." and symbolic links before the two paths are compared.
        File base = new File(dir).getCanonicalFile();
        File target = new File(filePath).getCanonicalFile();
        // Path.startsWith compares whole name elements, so "/tmp/DictionaryXChangeX/a" is not
        // treated as inside "/tmp/DictionaryXChange".
        if (!target.toPath().startsWith(base.toPath())) {
                throw new Exception("Invalid zip entry: " + filePath);
        }
  }

  public String getCustoTmpDir() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        String separator = System.getProperty("file.separator");
        // Guarantees a trailing separator so folder names can be appended by plain concatenation.
        if (!tmpDir.endsWith(separator)) {
                tmpDir += separator;
        }  

        String subPartDir = tmpDir + "DictionaryXChange";
        File f = new File(subPartDir);
        // If the DictionaryXChange subfolder neither exists nor can be created, the system
        // temporary folder itself is returned, still ending with a separator.
        if (f.exists()) {
                tmpDir = subPartDir + separator;
        } else {
                boolean bOK = f.mkdir();
                if (bOK) {

                    tmpDir = subPartDir + separator;

                }
        }
        return tmpDir;
  }
    
   private byte[] zipToBytes(final String text) throws Exception {
        byte[] bytes = null;
        try (ByteArrayOutputStream obj = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(obj)) {
            // Closing the GZIP stream writes its trailer, so the bytes read just after are
            // complete. The second close when the try block ends has no further effect.
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
            gzip.close();
            bytes = obj.toByteArray();
        }
        return bytes;
    }

    private String unzipFromBytes(final byte[] bytes) throws Exception {
        String unzippedString = null;
        try (ByteArrayInputStream obj = new ByteArrayInputStream(bytes); GZIPInputStream gzip = new GZIPInputStream(obj);
                InputStreamReader reader = new InputStreamReader(gzip, StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(reader)) {
            int read;
            StringBuilder sb = new StringBuilder();
            // Text is rebuilt one UTF-16 char at a time from the UTF-8 decoding reader.
            while ((read = in.read()) != -1) {
                sb.append((char) read);
            }
            unzippedString = sb.toString();
        }
        return unzippedString;
    }
    
    public String zipToString(final String sText) throws Exception {
        String sZippedString = null;
             
        byte[] zippedBytes = zipToBytes(sText);
        // Base64 turns the compressed bytes into text that can travel as a string. unzipFromString
        // reverses this by decoding Base64 and then gunzipping.
        sZippedString = Base64.getEncoder().encodeToString(zippedBytes);
        return sZippedString;
    }
    
    public String unzipFromString(final String sText) throws Exception { 
        byte[] zippedBytes = Base64.getDecoder().decode(sText.getBytes(StandardCharsets.UTF_8));
        String sStream = unzipFromBytes(zippedBytes);
        return sStream;
    }
  
  /*****************************************************************/
  /*                      Attributes                               */
  /*****************************************************************/
  private final static int BUFFER_SIZE = 2048;

  /* Buffer size used when building zip files */
  private final static int ZIP_BUFFER_SIZE = 1024;

}
