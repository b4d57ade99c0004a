package com.bravonor.frontpage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.List;

public final class ThemeFlip{
private ThemeFlip(){}

/**
 * Downloads and verifies the whole theme without committing it. Any failure
 * throws.
 */
public static void prefetch(String theme)throws Exception{
 // The empty sink stores nothing, but https() still fills ThemeCache, which stage() later reads.
 ThemeClient.refresh((path,limit)->ThemeClient.https(theme,path,limit),snapshot->{});
}

public static void stage(Context c,String theme,List<SharedPreferences.Editor>editors)throws Exception{
 // Builds the theme from this device's cache only; the editors are held while it commits.
 ThemeStore.HELD.set(editors);
 try{
  ThemeClient.refresh((path,limit)->{
   // Reads the cache only. Any missing piece throws before the commit.
   byte[]bytes=path.startsWith("assets/")?ThemeCache.asset(path,limit):ThemeCache.manifest(theme,path,limit);
   if(bytes==null)throw new IOException("Not on this device: "+path);
   return new ThemeClient.Blob(path.startsWith("assets/")?"image/png":"application/json",bytes);
  },snapshot->ThemeStore.commit(c,snapshot));
 }finally{
  // Cleared even on failure so the thread does not keep the editors.
  ThemeStore.HELD.remove();
 }
}
}
