/*
 * Downloads one theme's front feed, a JSON manifest plus sixteen PNG images, and checks every
 * field, size, hash and image header before passing the result on. refresh() does the checking,
 * fed by a Fetcher and drained by a Sink, so the same rules apply whether bytes come from the
 * network or only from the local cache. https() is the usual fetcher: custom and bundled themes
 * are read in-app, cached assets skip the network, and a cached manifest covers a failed download.
 */
package com.bravonor.frontpage;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThemeClient {
 static final String FEED="front";
 /**
  * Byte limits: 32 KiB per manifest, 4 MiB per image and 16 MiB for all images together.
  */
 static final int JSON_LIMIT=32*1024,IMAGE_LIMIT=4*1024*1024,TOTAL_LIMIT=16*1024*1024;
 static final String[]IDS={"ai","markets","docs","settings","bank","media","phone","google","portrait1","portrait2","portrait3","portrait4","header","background","folder","wallpaper"};
 static final class Blob{final String type;final byte[]bytes;Blob(String type,byte[]bytes){this.type=type;this.bytes=bytes;}}
 static final class Snapshot{final String version,name;final Map<String,byte[]>images;Snapshot(String v,String n,Map<String,byte[]>i){version=v;name=n;images=i;}}
 interface Fetcher{Blob get(String relative,int limit)throws Exception;}
 interface Sink{void commit(Snapshot snapshot)throws Exception;}
 static String hash(byte[]b)throws Exception{StringBuilder r=new StringBuilder();for(byte x:MessageDigest.getInstance("SHA-256").digest(b))r.append(String.format(Locale.ROOT,"%02x",x&255));return r.toString();}
 static void keys(JSONObject o,String...n)throws Exception{Set<String>a=new HashSet<>(),e=new HashSet<>(Arrays.asList(n));for(Iterator<String>i=o.keys();i.hasNext();)a.add(i.next());if(!a.equals(e))throw new IOException("Unexpected fields");}
 /**
  * Only values org.json parsed as Integer pass; 1.5 or 3000000000, parsed as Double or Long, and
  * quoted numbers are refused.
  */
 static int num(JSONObject o,String k)throws Exception{Object v=o.get(k);if(!(v instanceof Integer))throw new IOException("Invalid integer");return(Integer)v;}
 static String str(JSONObject o,String k)throws Exception{Object v=o.get(k);if(!(v instanceof String))throw new IOException("Invalid string");return(String)v;}
 /**
  * Reads a big-endian 32-bit value; callers keep off+4 within the array, which the 33-byte minimum
  * on assets guarantees for offsets up to 20.
  */
 static int word(byte[]b,int off){return((b[off]&255)<<24)|((b[off+1]&255)<<16)|((b[off+2]&255)<<8)|(b[off+3]&255);}
 /**
  * Media-type parameters are ignored, so "image/png; charset=x" matches "image/png"; a null type
  * or empty body is refused.
  */
 static void type(Blob r,String expected,int max)throws Exception{if(r.type==null||!r.type.split(";",2)[0].trim().equalsIgnoreCase(expected)||r.bytes.length<1||r.bytes.length>max)throw new IOException("Invalid content");}
 /**
  * All manifest checks finish before the first image is fetched, and the sink runs only after
  * every image passes, so a partial theme is never committed.
  */
 static void refresh(Fetcher fetcher,Sink sink)throws Exception{
  Blob manifest=fetcher.get(FEED+"/manifest.json",JSON_LIMIT);type(manifest,"application/json",JSON_LIMIT);
  JSONObject root=new JSONObject(new String(manifest.bytes,StandardCharsets.UTF_8));keys(root,"schema","version","name","feed","items");
  String version=str(root,"version"),name=str(root,"name");
  if(num(root,"schema")!=1||!FEED.equals(str(root,"feed"))||!version.matches("[0-9a-f]{64}")||name.length()>80)throw new IOException("Invalid theme");
  JSONArray items=root.getJSONArray("items");if(items.length()!=IDS.length)throw new IOException("Incomplete theme");int total=0;
  for(int i=0;i<IDS.length;i++){JSONObject item=items.getJSONObject(i);keys(item,"id","sha256","bytes","width","height");int bytes=num(item,"bytes"),width=num(item,"width"),height=num(item,"height");
   // The pixel count is computed as long so large sides cannot overflow int; 2048×1024 (2,097,152
   // pixels) passes while 2048×2048 is refused.
   if(!IDS[i].equals(str(item,"id"))||!str(item,"sha256").matches("[0-9a-f]{64}")||bytes<33||bytes>IMAGE_LIMIT||width<1||height<1||width>2048||height>2048||(long)width*height>2_097_152)throw new IOException("Invalid asset");
   // Sixteen 4 MiB images could total 64 MiB, so the running sum rejects a theme once declared
   // sizes pass 16 MiB, before any download.
   total+=bytes;if(total>TOTAL_LIMIT)throw new IOException("Theme too large");}
  Map<String,byte[]>images=new LinkedHashMap<>();
  for(int i=0;i<IDS.length;i++){if(Thread.currentThread().isInterrupted())throw new InterruptedException();JSONObject item=items.getJSONObject(i);Blob image=fetcher.get("assets/"+str(item,"sha256")+".png",IMAGE_LIMIT);type(image,"image/png",IMAGE_LIMIT);
   // Beyond size and hash, bytes 0–7 must be the PNG signature and bytes 8–23 an IHDR chunk of
   // length 13 whose width and height match the manifest.
   if(image.bytes.length!=num(item,"bytes")||!hash(image.bytes).equals(str(item,"sha256"))||word(image.bytes,0)!=0x89504e47||word(image.bytes,4)!=0x0d0a1a0a||word(image.bytes,8)!=13||word(image.bytes,12)!=0x49484452||word(image.bytes,16)!=num(item,"width")||word(image.bytes,20)!=num(item,"height"))throw new IOException("Invalid image hash/header");
   images.put(IDS[i],image.bytes);}
  if(Thread.currentThread().isInterrupted())throw new InterruptedException();sink.commit(new Snapshot(version,name,images));
 }
 static Blob https(String p,int max)throws Exception{return https("glass-look",p,max);}
 static Blob https(String theme,String p,int max)throws Exception{
  if(!ThemeSelection.valid(theme))throw new IOException("Unknown theme");
  if(!p.equals(FEED+"/manifest.json")&&!p.matches("assets/[0-9a-f]{64}\\.png"))throw new IOException("Unapproved path");
  // Custom and bundled themes are read in-app and never reach the network or the cache.
  if(CustomThemes.has(theme))return new Blob(BundledThemes.type(p),CustomThemes.read(theme,p,max));
  if(BundledThemes.has(theme))return new Blob(BundledThemes.type(p),BundledThemes.read(theme,p,max));
  // Cached assets are served without the network.
  if(p.startsWith("assets/")){byte[]cached=ThemeCache.asset(p,max);if(cached!=null)return new Blob("image/png",cached);}
  byte[]cached=p.startsWith("assets/")?null:ThemeCache.manifest(theme,p,max);
  // A cached manifest shortens the timeout and is the fallback when the network fails.
  int deadline=cached==null?10_000:3_000;
  Blob fresh;
  // Any failure, including Gone on a 404, falls back to the cached manifest when one exists;
  // otherwise it propagates.
  try{fresh=network(theme,p,max,deadline);}catch(Exception e){if(cached==null)throw e;return new Blob("application/json",cached);}
  // A fresh manifest is stored only as a pending copy, so the cache switches to it once its assets
  // are present.
  ThemeCache.keep(theme,p,fresh.bytes);return fresh;
 }
 static Blob network(String theme,String p,int max,int timeout)throws Exception{
  BundledThemes.NETWORK_CALLS.incrementAndGet();NetGate.check("https://theme-host.example/");
  HttpsURLConnection c=(HttpsURLConnection)new URL("https://theme-host.example/family/theme-art/v1/"+(p.endsWith("manifest.json")?"presets/"+theme+"/":"")+p).openConnection();
  // Redirects and HTTP caching are off and only identity encoding is accepted, so the bytes read
  // are the bytes counted; the body is still capped while reading in case no length was declared.
  c.setInstanceFollowRedirects(false);c.setConnectTimeout(timeout);c.setReadTimeout(timeout);c.setUseCaches(false);c.setRequestProperty("Accept-Encoding","identity");try{if(c.getResponseCode()==404&&p.endsWith("manifest.json"))throw new ThemeCache.Gone();if(c.getResponseCode()!=200||c.getContentLengthLong()>max)throw new IOException("HTTP response refused");try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]b=new byte[8192];for(int n;(n=in.read(b))!=-1;){if(out.size()+n>max)throw new IOException("Response too large");out.write(b,0,n);}return new Blob(c.getContentType(),out.toByteArray());}}finally{c.disconnect();}
 }
}
