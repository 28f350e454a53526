/*
 * Stands in for the client library's store of known hosts (com.limelight, not served by any
 * registry): ComputerDetails kept in an SQLite database through Android's SQLite API, one row per
 * host unique id, all values passed as parameters.
 */
package com.limelight.computers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.PairingManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps host records in one private SQLite table that the constructor opens or creates, one row
 * per uuid: updateComputer replaces a row whole, while the lookups read columns by position into
 * new ComputerDetails, and the name lookup gives the first match or null. Addresses are stored as
 * text and split at the last colon, so "fe80::1:5000" reads back as fe80::1, port 5000;
 * certificates are stored DER-encoded, and bytes that do not parse read back as null.
 */
public class ComputerDatabaseManager {
  private static final String DATABASE_NAME = "computers.db";
  private static final String TABLE = "computers";
  private static final String[] COLUMNS = {
    "uuid", "name", "https_port", "pair_state", "local_address", "remote_address", "ipv6_address",
    "manual_address", "active_address", "server_cert"
  };

  private final SQLiteDatabase database;

  public ComputerDatabaseManager(Context context) {
    database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (uuid TEXT PRIMARY KEY, name TEXT, "
      + "https_port INTEGER, pair_state TEXT, local_address TEXT, remote_address TEXT, "
      + "ipv6_address TEXT, manual_address TEXT, active_address TEXT, server_cert BLOB)");
  }

  public void close() {
    database.close();
  }

  public List<ComputerDetails> getAllComputers() {
    return query(null, null);
  }

  public ComputerDetails getComputerByName(String name) {
    List<ComputerDetails> found = query("name = ?", name);
    return found.isEmpty() ? null : found.get(0);
  }

  public ComputerDetails getComputerByUUID(String uuid) {
    List<ComputerDetails> found = query("uuid = ?", uuid);
    return found.isEmpty() ? null : found.get(0);
  }

  /** Inserts or replaces the host's row; a host without a unique id is not stored. */
  public boolean updateComputer(ComputerDetails details) {
    if (details.uuid == null) return false;
    ContentValues values = new ContentValues();
    values.put("uuid", details.uuid);
    values.put("name", details.name);
    values.put("https_port", details.httpsPort);
    values.put("pair_state", details.pairState != null ? details.pairState.name() : null);
    values.put("local_address", address(details.localAddress));
    values.put("remote_address", address(details.remoteAddress));
    values.put("ipv6_address", address(details.ipv6Address));
    values.put("manual_address", address(details.manualAddress));
    values.put("active_address", address(details.activeAddress));
    try {
      values.put("server_cert", details.serverCert != null ? details.serverCert.getEncoded() : null);
    } catch (CertificateEncodingException e) {
      return false;
    }
    return database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
  }

  public void deleteComputer(ComputerDetails details) {
    database.delete(TABLE, "uuid = ?", new String[] {details.uuid});
  }

  private List<ComputerDetails> query(String selection, String argument) {
    List<ComputerDetails> computers = new ArrayList<>();
    try (Cursor cursor = database.query(TABLE, COLUMNS, selection,
      argument != null ? new String[] {argument} : null, null, null, null)) {
      while (cursor.moveToNext()) {
        ComputerDetails details = new ComputerDetails();
        details.uuid = cursor.getString(0);
        details.name = cursor.getString(1);
        details.httpsPort = cursor.getInt(2);
        details.pairState = cursor.isNull(3) ? null : PairingManager.PairState.valueOf(cursor.getString(3));
        details.localAddress = address(cursor.getString(4));
        details.remoteAddress = address(cursor.getString(5));
        details.ipv6Address = address(cursor.getString(6));
        details.manualAddress = address(cursor.getString(7));
        details.activeAddress = address(cursor.getString(8));
        details.serverCert = certificate(cursor.isNull(9) ? null : cursor.getBlob(9));
        computers.add(details);
      }
    }
    return computers;
  }

  /** "address:port"; the port follows the last colon, so IPv6 addresses stay whole. */
  private static String address(ComputerDetails.AddressTuple tuple) {
    return tuple != null ? tuple.address + ":" + tuple.port : null;
  }

  private static ComputerDetails.AddressTuple address(String stored) {
    if (stored == null) return null;
    int colon = stored.lastIndexOf(':');
    return new ComputerDetails.AddressTuple(stored.substring(0, colon), Integer.parseInt(stored.substring(colon + 1)));
  }

  private static X509Certificate certificate(byte[] der) {
    if (der == null) return null;
    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    } catch (CertificateException e) {
      return null;
    }
  }
}
