/*
 * Downloads a set of artwork PNGs described by a JSON manifest and passes them to a Sink only when
 * every check passes. refresh receives its Fetcher as a parameter, and https is one such fetcher:
 * it allows only the manifest path and five asset paths, with no redirects and a size cap. The
 * whole manifest is checked first. Each image is then fetched and matched against the manifest's
 * byte count, SHA-256, PNG signature and IHDR dimensions. Interruption is checked between
 * downloads and just before the commit.
 */
package com.bravonor.frontpage.pages.work;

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
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkArtClient {
static final String BASE="https://art.example/family/work-art/v1/";
/**
 * Manifest item i must carry exactly IDS[i] and LABELS[i], so the order of the items is fixed.
 */
static final String[] IDS=WorkModel.IDS, LABELS=WorkModel.LABELS;
static final int JSON_LIMIT=32*1024, IMAGE_LIMIT=256*1024;
static final byte[] PNG={(byte)0x89,'P','N','G',13,10,26,10};
@FunctionalInterface interface Fetcher{Blob get(String path,int limit)throws Exception;}
interface Sink{void commit(Snapshot snapshot)throws Exception;}
static final class Blob{final String type;final byte[] bytes;Blob(String type,byte[] bytes){this.type=type;this.bytes=bytes;}}
static final class Snapshot{final String version;final byte[][] images;Snapshot(String version,byte[][] images){this.version=version;this.images=images;}}

/**
 * The key set must match exactly, so both a missing field and an extra field reject the object.
 */
static void keys(JSONObject object,String...expected)throws Exception{
Set<String> wanted=new HashSet<>(Arrays.asList(expected));
Set<String> actual=new HashSet<>();
Iterator<String> iterator=object.keys();
while(iterator.hasNext())actual.add(iterator.next());
if(!actual.equals(wanted))throw new IOException("Unexpected manifest fields");
}
static int integer(JSONObject object,String field)throws Exception{
// Only a boxed Integer passes, so "3", 3.0 or a number that org.json parses as Long is refused; a
// missing field makes get throw.
Object value=object.get(field);if(!(value instanceof Integer))throw new IOException("Invalid integer");
return(Integer)value;
}
static String string(JSONObject object,String field)throws Exception{
Object value=object.get(field);if(!(value instanceof String))throw new IOException("Invalid string");
return(String)value;
}
static String sha256(byte[]bytes)throws Exception{
StringBuilder hex=new StringBuilder();
// The mask turns the signed byte into 0..255, so -1 prints as "ff".
for(byte item:MessageDigest.getInstance("SHA-256").digest(bytes))hex.append(String.format(Locale.ROOT,"%02x",item&255));
return hex.toString();
}
static int be32(byte[]bytes,int offset){
// Reads a big-endian 32-bit value; for example, bytes 00 00 00 0D give 13.
return((bytes[offset]&255)<<24)|((bytes[offset+1]&255)<<16)|((bytes[offset+2]&255)<<8)|(bytes[offset+3]&255);
}
static void checkType(Blob blob,String expected,int limit)throws Exception{
// Only the media type before any ";" parameters is compared, ignoring case, so "image/png; x=y"
// passes; empty bodies and bodies over the limit fail.
if(blob.type==null||!blob.type.split(";",2)[0].trim().equalsIgnoreCase(expected)||blob.bytes.length==0||blob.bytes.length>limit)throw new IOException("Invalid content");
}

static void refresh(Fetcher fetcher,Sink sink)throws Exception{
Blob manifestBlob=fetcher.get("manifest.json",JSON_LIMIT);
checkType(manifestBlob,"application/json",JSON_LIMIT);
JSONObject manifest=new JSONObject(new String(manifestBlob.bytes,StandardCharsets.UTF_8));
keys(manifest,"schema","version","items");
if(integer(manifest,"schema")!=3)throw new IOException("Unknown schema");
String version=string(manifest,"version");
// The version must be 64 lowercase hex characters, because it becomes a path segment that https
// only accepts in that form.
if(!version.matches("[0-9a-f]{64}"))throw new IOException("Invalid version");
Object rawItems=manifest.get("items");
if(!(rawItems instanceof JSONArray))throw new IOException("Invalid items");
JSONArray items=(JSONArray)rawItems;
if(items.length()!=IDS.length)throw new IOException("Wrong item count");
byte[][] images=new byte[IDS.length][];
// Validate the whole manifest before downloading any image.
for(int i=0;i<IDS.length;i++){
JSONObject item=items.getJSONObject(i);keys(item,"id","label","sha256","bytes","width","height");
if(!IDS[i].equals(string(item,"id"))||!LABELS[i].equals(string(item,"label")))throw new IOException("Unapproved ID or label");
if(!string(item,"sha256").matches("[0-9a-f]{64}"))throw new IOException("Invalid checksum");
int size=integer(item,"bytes"),width=integer(item,"width"),height=integer(item,"height");
// 33 bytes is the smallest body that can hold the checks below: an 8-byte signature plus an IHDR
// chunk of 4 length + 4 type + 13 data + 4 CRC bytes. Images must also be square, between 64 and
// 512 pixels.
if(size<33||size>IMAGE_LIMIT||width<64||width>512||width!=height)throw new IOException("Invalid dimensions or size");
}
for(int i=0;i<IDS.length;i++){
if(Thread.currentThread().isInterrupted())throw new InterruptedException();
JSONObject item=items.getJSONObject(i);
Blob image=fetcher.get("assets/"+version+"/"+IDS[i]+".png",IMAGE_LIMIT);
checkType(image,"image/png",IMAGE_LIMIT);
// Both the length and the hash must equal the manifest's values, so a body of the right size but
// with other bytes is refused.
if(image.bytes.length!=integer(item,"bytes")||!sha256(image.bytes).equals(string(item,"sha256")))throw new IOException("Checksum mismatch");
// PNG signature followed by an IHDR chunk whose size matches the manifest.
if(!Arrays.equals(PNG,Arrays.copyOf(image.bytes,8))||be32(image.bytes,8)!=13||be32(image.bytes,12)!=0x49484452||be32(image.bytes,16)!=integer(item,"width")||be32(image.bytes,20)!=integer(item,"height"))throw new IOException("Invalid PNG header");
// Images are only collected here; the sink sees nothing until every item has passed.
images[i]=image.bytes;
}
if(Thread.currentThread().isInterrupted())throw new InterruptedException();
sink.commit(new Snapshot(version,images));
}

/**
 * The check runs before each write, so a body of exactly limit bytes is accepted and one byte more
 * fails. This still holds when Content-Length is missing or wrong.
 */
static byte[] bounded(InputStream stream,int limit)throws IOException{
ByteArrayOutputStream output=new ByteArrayOutputStream();
byte[] buffer=new byte[8192];
for(int read;(read=stream.read(buffer))!=-1;){
if(output.size()+read>limit)throw new IOException("Response too large");
output.write(buffer,0,read);
}
return output.toByteArray();
}
static Blob https(String path,int limit)throws Exception{
// Only the manifest and the five named assets under a 64-hex version can be requested.
if(!path.equals("manifest.json")&&!path.matches("assets/[0-9a-f]{64}/(teams|mail|people|cloud|contacts)\\.png"))throw new IOException("Unapproved path");
NetGate.check(BASE+path);
HttpsURLConnection connection=(HttpsURLConnection)new URL(BASE+path).openConnection();
// With redirects off, a 3xx response reaches the status check as a non-200 code and is refused.
connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(10000);connection.setReadTimeout(10000);connection.setUseCaches(false);
connection.setRequestProperty("Accept",path.endsWith("json")?"application/json":"image/png");
// Asks for an unencoded body, so the size limits apply to the bytes as they are sent.
connection.setRequestProperty("Accept-Encoding","identity");
try{
if(connection.getResponseCode()!=200)throw new IOException("HTTP response refused");
// An unknown length reads as -1 and passes here; bounded then enforces the limit while reading.
if(connection.getContentLengthLong()>limit)throw new IOException("Response too large");
try(InputStream stream=connection.getInputStream()){return new Blob(connection.getContentType(),bounded(stream,limit));}
}finally{connection.disconnect();}
}
}
