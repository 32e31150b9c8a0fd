package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.buffer.ParsedMessage;
import com.calravik.retail.android.internal.buffer.Struct;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.api.KeySet;
import com.calravik.retail.android.internal.sync.ActionItemTable;
import com.calravik.retail.android.internal.sync.Coordinate;
import com.calravik.retail.android.internal.sync.GeohashGroup;
import com.calravik.retail.android.internal.sync.GeohashNotification;
import com.calravik.retail.android.internal.sync.KeyValuePair;
import com.calravik.retail.android.internal.sync.NotificationAction;
import com.calravik.retail.android.internal.sync.NotificationCounters;
import com.calravik.retail.android.internal.sync.NotificationTag;
import com.calravik.retail.android.internal.sync.PolygonVertex;
import com.calravik.retail.android.internal.sync.PropertyEntry;
import com.calravik.retail.android.internal.sync.PushMessage;
import com.calravik.retail.android.internal.sync.ScheduleEntry;
import com.calravik.retail.android.internal.sync.StringList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This class stores the sync data in the database.
 */
public final class SyncDataWriter {
  /**
   * Owns the open database; storeSyncData starts a transaction on it if none is active and commits
   * it at the end, or rolls it back when storing fails.
   */
  public final DatabaseHelper databaseHelper;
  public final Formatter propertyStore;
  
  public SyncDataWriter(final DatabaseHelper databaseHelper, final Formatter propertyStore) {
    this.databaseHelper = databaseHelper;
    this.propertyStore = propertyStore;
  }
  
  /**
   * Copies the server-side properties from the sync message into the property store; when the
   * flush flag is set, existing server-side properties are removed first.
   */
  public final void saveProperties(final PushMessage syncMessage) {
    final int xId = syncMessage.fieldOffset(22);
    // A zero offset means the flag field is absent, which reads as false, so an absent flag keeps
    // the stored server-side properties.
    final boolean xHasFlush = (xId != 0) && (0 != syncMessage.buffer.get(xId + syncMessage.position));
    
    if (xHasFlush) {
      final SQLiteDatabase db = ((SettingsRepository)this.propertyStore).helper.getDatabase();
      // Only rows marked is_server_side = 1 are dropped, so properties set locally survive a
      // flush.
      db.execSQL("DELETE FROM properties where is_server_side = 1");
    }
    
    // An absent vector (offset 0) gives a length of 0, so the loop body never runs.
    for (int i = 0, iid = syncMessage.fieldOffset(20), ilen = iid != 0 ? syncMessage.vectorLength(iid) : 0; i < ilen; ++i) {
      final String key;
      final String value;
      
      {
        final Formatter xKeyValuePair = this.propertyStore;
        
        // Key and value are read from the same item index i; a missing key or value field is
        // passed on as null.
        final ParsedMessage propEntry = syncMessage.getProperty(i);
        final int xId2 = propEntry.fieldOffset(4); // Retrieve offset of key field
        key = xId2 != 0 ? propEntry.getString(xId2 + propEntry.position) : null; // Retrieve key
        final ParsedMessage valueEntry = syncMessage.getProperty(i);
        final int xId3 = valueEntry.fieldOffset(6); // Retrieve offset of value field
        value = xId3 != 0 ? valueEntry.getString(xId3 + valueEntry.position) : null; // Retrieve value
        
        ((SettingsRepository)xKeyValuePair).putProperty(key, value, true);
      }
    }
  }
  
  /**
   * Writes one sync message into the database inside a single transaction and returns the set of
   * notification tags that were stored. Stale rows are removed first, then cooldown groups,
   * campaigns, notifications and their child rows are inserted, and the server-side properties are
   * saved last.
   */
  public KeySet storeSyncData(final PushMessage syncMessage) {
    final SQLiteDatabase db = databaseHelper.getDatabase();
    
    {
      final DatabaseHelper databaseHelper1 = this.databaseHelper;
      // Reuses a transaction the caller has already opened, so the whole sync still commits once
      // at the end.
      if (!databaseHelper1.database.inTransaction()) {
        databaseHelper1.database.beginTransaction();
      }
    }

    try {
    final GeohashNotificationTable geohashNotificationStore;
    {
      geohashNotificationStore = new GeohashNotificationTable(db);
    }
    
    final GeohashTable geohashStore;
    {
      geohashStore = new GeohashTable(db);
    }
    
    final CustomRegionFieldsStore regionFieldsStore;
    {
      regionFieldsStore = new CustomRegionFieldsStore(db);
    }
    
    // The notification table shares the geohash link, region field and trigger stores built here,
    // and the inserts below reach them through it.
    final NotificationTable notificationStore;
    {
      final TriggerPropertiesStore processTriggerStore;
      {
        processTriggerStore = new TriggerPropertiesStore(db);
      }
      notificationStore = new NotificationTable(db, 
        geohashNotificationStore, 
        regionFieldsStore, 
        processTriggerStore
      );
    }
    
    final SegmentationPropertyTable persistProperties;
    {
      persistProperties = new SegmentationPropertyTable(db);
    }
    
    final TimespanStore schedules;
    {
      schedules = new TimespanStore(db);
    }
    
    final CampaignTable campaignStore;
    {
      campaignStore = new CampaignTable(db, persistProperties, schedules);
    }
    
    final CooldownGroupStore cooldownGroupManager;
    {
      cooldownGroupManager = new CooldownGroupStore(db);
    }
    
    // Polygon ids are supplied by this code, not generated by the database; see the nOfPolys
    // counter below.
    final SQLiteStatement polygonStore = db.compileStatement(
      "INSERT INTO polygon" + 
      "(id, notification_internal_id, latitude, longitude, match_range) VALUES " +
      "(?, ?, ?, ?, ?)"
    );

    final boolean fullSync = syncMessage.isQuickUpdate();

    // Remove all the entries in polygons, geohashes, notifications and campaigns that are stale
    if (!fullSync) {
      for (int i = 0; i < syncMessage.geohashGroupCount(); ++i) {
        syncMessage.getGeohashGroup(i).getGeohash();

        // remove any old geohashes from the table
        final String geohash = syncMessage.getGeohashGroup(i).getGeohash();
        geohashStore.database.execSQL("DELETE FROM geohash WHERE value=?", new String[] { geohash });
      }

      // remove all the entries in notifications which aren't linked to a geohash
      notificationStore.database.execSQL("DELETE FROM notification WHERE id IN (" +
        "    SELECT id FROM notification n " +
        "LEFT OUTER JOIN geohash_notification gn " +
        "ON n.id = gn.notificationid " +
        "WHERE gn.notificationid IS NULL " +
      ")");

      // remove all the polygon entries which aren't linked to a notification anymore
      db.execSQL("DELETE FROM polygon WHERE notification_internal_id NOT IN " +
        "( SELECT id FROM notification)");
      
      // delete all campaigns that don't have a corresponding notification
      campaignStore.database.execSQL("DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");
    } else {
      final HashMap<Long, String> campaignIdToServerId;
      {
        campaignIdToServerId = new HashMap<>();
        
        for (int i = 0, iid = syncMessage.campaignCount(); i < iid; ++i) {
          final PropertyEntry sc;
          {
            final PropertyEntry e = new PropertyEntry();
            sc = syncMessage.getCampaign(e, i);
          }
          
          final long campaignId = sc.getId();
          final int xId4 = sc.fieldOffset(6);
          final String campaignServerId =
            xId4 != 0 ? sc.getString(xId4 + sc.position) : null;
          // Maps the message-local campaign id to its server id, so notifications that refer to
          // campaigns by local id can be matched against stored rows.
          campaignIdToServerId.put(campaignId, campaignServerId);
        }
        
      }
      
      final List<String[]> deleteParams;
      {
        deleteParams = new ArrayList<>();

        for (int i = 0, iid = syncMessage.geohashGroupCount(); i < iid; ++i) {

          GeohashGroup ge;
          {
            ge = syncMessage.getGeohashGroup(i);
          }

          for (int i1 = 0, iid1 = ge.notificationCount(); i1 < iid1; ++i1) {

            // Create a GeohashNotification object
            GeohashNotification t;
            {
              t = new GeohashNotification();  
              t = ge.getNotification(t, i1);
            }

            final long campaignId = t.getCampaignId();
            final String geofenceId = t.getGeofenceId();

            final String campaignServerId = campaignIdToServerId.get(campaignId);
            // A notification whose campaign id is not among the message's campaigns has no server
            // id, so it adds no delete pair.
            if (campaignServerId != null) {
              deleteParams.add(new String[] {campaignServerId, geofenceId });
            }

          }

        }
      }

      notificationStore.deleteByCampaignAndGeofence(
              deleteParams.toArray(new String[0][]));
    }

    // Delete the notifications listed for removal by campaign and geofence
    if ((syncMessage.fieldOffset(8) != 0
        ? syncMessage.vectorLength(syncMessage.fieldOffset(8)) : 0) > 0) {
      final String[][] stringPairs;
      {
        final int _len = syncMessage.fieldOffset(8) != 0
            ? syncMessage.vectorLength(syncMessage.fieldOffset(8)) : 0;
        stringPairs = new String[_len][2];
        for (int i = 0; i < stringPairs.length; i++) {
          final KeyValuePair pair;
          {
            final KeyValuePair e = new KeyValuePair();
            final int vectorOffset = syncMessage.fieldOffset(8);
            if (vectorOffset != 0) {
              // Vector entries are 4-byte offsets, so entry i sits at vectorStart + i * 4 and is
              // followed to its table.
              e.position = syncMessage.indirect(syncMessage.vectorStart(vectorOffset) + i * 4);
              e.buffer = syncMessage.buffer;
              pair = e;
            } else {
              pair = null;
            }
          }
          
          {
            final int xId = pair.fieldOffset(4); // Retrieve offset of key field
            stringPairs[i][0] =
              xId != 0 ? pair.getString(xId + pair.position) : null; // Retrieve key
          }
          {
            final int xId = pair.fieldOffset(6); // Retrieve offset of value field
            stringPairs[i][1] =
              xId != 0 ? pair.getString(xId + pair.position) : null; // Retrieve value
          }
        }
      }
      notificationStore.deleteByCampaignAndGeofence(stringPairs);
    }

    // Delete all campaigns we don't have any notifications for anymore
    campaignStore.database.execSQL("DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");

    // Process cooldown groups...
    syncMessage.cooldownGroupCount();
    final StringList stringList;
    {
      stringList = new StringList();
    }
    {
      // Cooldown groups listed in the message are deleted by id and then inserted again, which
      // turns the insert into a replace.
      if (syncMessage.cooldownGroupCount() > 0) {
        final String[] cooldownGroupIds = new String[syncMessage.cooldownGroupCount()];
        for (int i = 0; i < syncMessage.cooldownGroupCount(); i++) {
          final ParsedMessage s;
          {
            s = syncMessage.getCooldownGroup(stringList, i);
          }
          
          {
            final int xId = s.fieldOffset(4); // Retrieve offset of key field
            cooldownGroupIds[i] = xId != 0 ? s.getString(xId + s.position) : null; // Retrieve key
          }
        }

        cooldownGroupManager.deleteByIds(cooldownGroupIds);

        for (int i = 0; i < syncMessage.cooldownGroupCount(); i++) {
          final ParsedMessage s;
          {
            s = syncMessage.getCooldownGroup(stringList, i);
          }

          cooldownGroupManager.insertStatement.bindString(1,
            (s.fieldOffset(4) != 0 ? s.getString(s.fieldOffset(4) + s.position) : null));
          cooldownGroupManager.insertStatement.bindLong(2,
            (s.fieldOffset(6) != 0 ? s.buffer.getInt(s.fieldOffset(6) + s.position) : -1));

          cooldownGroupManager.insertStatement.execute();
        }
      }

    }

    // Process campaigns...
    final ParsedMessage segmentationEntry;
    {
      final ActionItemTable e = new ActionItemTable();
      segmentationEntry = e;
    }
    
    final PropertyEntry sc;
    {
      final PropertyEntry e = new PropertyEntry();
      sc = e;
    }
    
    {
      syncMessage.campaignCount();
    }
    
    // Map the campaign id of the sync data to its campaign table identifier
    final HashMap<Long, Long> campaignIdToReferenceId;
    {
      // Maps the campaign id in the sync data to the new campaign table row id. Notifications are
      // resolved through this map later, so campaigns must be inserted before notifications.
      campaignIdToReferenceId = new HashMap<>(syncMessage.campaignCount());

      for (int i = 0; i < syncMessage.campaignCount(); i++) {
        final PropertyEntry cc;
        {
          cc = syncMessage.getCampaign(sc, i);
        }

        // Row ids are allocated by hand as lastId + 1 and written back to lastId so that the next
        // campaign continues from there.
        campaignStore.loadLastId();
        final long campaignId = campaignStore.lastId + 1L;
        campaignStore.lastId = campaignId;

        campaignStore.insertStatement.bindLong(1, campaignId);

        {
          final int xId5 = cc.fieldOffset(6); // Retrieve offset of campaign id field
          String campaignServerId =
            xId5 != 0 ? cc.getString(xId5 + cc.position) : null; // Retrieve campaign id
          campaignStore.insertStatement.bindString(2, campaignServerId);
        }
        {
          // Optional string columns are bound as NULL when the field is absent.
          if (!((cc.fieldOffset(8) != 0 ? cc.getString(cc.fieldOffset(8) + cc.position) : null) != null)) {
            campaignStore.insertStatement.bindNull(3);
          } else {
            final int xId6 = cc.fieldOffset(8);
            campaignStore.insertStatement.bindString(3,
              xId6 != 0 ? cc.getString(xId6 + cc.position) : null);
          }
        }
        {
          // A byte value of 0, whether stored or defaulted, is saved as NULL rather than 0.
          if ((cc.fieldOffset(12) != 0 ? cc.buffer.get(cc.fieldOffset(12) + cc.position) : (byte) 0) == 0) {
            campaignStore.insertStatement.bindNull(4);
          } else {
            campaignStore.insertStatement.bindLong(4,
              (cc.fieldOffset(12) != 0 ? cc.buffer.get(cc.fieldOffset(12) + cc.position) : (byte) 0));
          }
        }

        if (!((cc.fieldOffset(10) != 0 ? cc.getString(cc.fieldOffset(10) + cc.position) : null) != null)) {
          campaignStore.insertStatement.bindNull(5);
        } else {
          campaignStore.insertStatement.bindString(5,
            (cc.fieldOffset(10) != 0 ? cc.getString(cc.fieldOffset(10) + cc.position) : null));
        }

        {
          campaignStore.insertStatement.bindLong(6,
            (cc.fieldOffset(14) != 0 ? cc.buffer.get(cc.fieldOffset(14) + cc.position) != 0 : false) ? 1 : 0);
        }

        // -1 marks an unset integer, so both an absent field and an explicit -1 are stored as
        // NULL.
        if (!((cc.fieldOffset(18) != 0 ? cc.buffer.getInt(cc.fieldOffset(18) + cc.position) : -1) != -1)) {
          campaignStore.insertStatement.bindNull(7);
        } else {
          campaignStore.insertStatement.bindLong(7,
            (cc.fieldOffset(18) != 0 ? cc.buffer.getInt(cc.fieldOffset(18) + cc.position) : -1));
        }

        if (!((cc.fieldOffset(20) != 0 ? cc.getString(cc.fieldOffset(20) + cc.position) : null) != null)) {
          campaignStore.insertStatement.bindNull(8);
        } else {
          {
            final int xId7 = cc.fieldOffset(20);
            campaignStore.insertStatement.bindString(8,
              xId7 != 0 ? cc.getString(xId7 + cc.position) : null);
          }
        }

        if (!((cc.fieldOffset(22) != 0 ? cc.buffer.getInt(cc.fieldOffset(22) + cc.position) : -1) != -1)) {
          campaignStore.insertStatement.bindNull(9);
        } else {
          campaignStore.insertStatement.bindLong(9,
            (cc.fieldOffset(22) != 0 ? cc.buffer.getInt(cc.fieldOffset(22) + cc.position) : -1));
        }

        // The same -1 convention applies to the 64-bit fields in columns 10 and 11.
        if (!((cc.fieldOffset(24) != 0 ? cc.buffer.getLong(cc.fieldOffset(24) + cc.position) : -1L) != -1L)) {
          campaignStore.insertStatement.bindNull(10);
        } else {
          campaignStore.insertStatement.bindLong(10, (cc.fieldOffset(24) != 0 ? cc.buffer.getLong(cc.fieldOffset(24) + cc.position) : -1L));
        }

        if (!((cc.fieldOffset(26) != 0 ? cc.buffer.getLong(cc.fieldOffset(26) + cc.position) : -1L) != -1L)) {
          campaignStore.insertStatement.bindNull(11);
        } else {
          campaignStore.insertStatement.bindLong(11, (cc.fieldOffset(26) != 0 ? cc.buffer.getLong(cc.fieldOffset(26) + cc.position) : -1L));
        }

        {
          campaignStore.insertStatement.bindLong(12,
            (cc.fieldOffset(16) != 0 ? cc.buffer.get(cc.fieldOffset(16) + cc.position) != 0 : false) ? 1 : 0);
        }

        campaignStore.insertStatement.execute();

        {
          // Schedule rows are tied to the new campaign row id. Their start and end values default
          // to -1 rather than NULL.
          for (int i1 = 0; i1 < (cc.fieldOffset(30) != 0 ? cc.vectorLength(cc.fieldOffset(30)) : 0); ++i1) {
            final TimespanStore timespans = campaignStore.campaignMapper;
            final ScheduleEntry want;
            {
              final ScheduleEntry e = new ScheduleEntry();
              final int vectorOffset = cc.fieldOffset(30);
              if (vectorOffset != 0) {
                e.position = cc.indirect(cc.vectorStart(vectorOffset) + i1 * 4);
                e.buffer = cc.buffer;
                want = e;
              } else {
                want = null;
              }
            }

            timespans.insertStatement.bindLong(1, campaignId);
            timespans.insertStatement.bindLong(2, (want.fieldOffset(4) != 0 ? want.buffer.getLong(want.fieldOffset(4) + want.position) : -1L));
            timespans.insertStatement.bindLong(3, (want.fieldOffset(6) != 0 ? want.buffer.getLong(want.fieldOffset(6) + want.position) : -1L));

            timespans.insertStatement.execute();
          }
        }

        {
          for (int i2 = 0; i2 < (cc.fieldOffset(28) != 0 ? cc.vectorLength(cc.fieldOffset(28)) : 0); ++i2) {
            final SegmentationPropertyTable properties = campaignStore.segmentationPropertyTable;
            final ParsedMessage _from;
            {
              final int vectorOffset = cc.fieldOffset(28);
              if (vectorOffset != 0) {
                // The single segmentationEntry object is repositioned for each entry to avoid
                // allocations, so a reference to it is only valid until the next iteration.
                segmentationEntry.position = cc.indirect(cc.vectorStart(vectorOffset) + i2 * 4);
                segmentationEntry.buffer = cc.buffer;
                _from = segmentationEntry;
              } else {
                _from = null;
              }
            }

            properties.insertStatement.bindLong(1, campaignId);
            {
              final int xId8 = _from.fieldOffset(4); // Retrieve offset of key field
              properties.insertStatement.bindString(2,
                xId8 != 0 ? _from.getString(xId8 + _from.position) : null); // Retrieve key
            }
            {
              if (!((_from.fieldOffset(6) != 0 ? _from.getString(_from.fieldOffset(6) + _from.position) : null) != null)) {
                properties.insertStatement.bindNull(3);
              } else {
                {
                  final int xId = _from.fieldOffset(6); // Retrieve offset of value field
                  properties.insertStatement.bindString(3,
                    xId != 0 ? _from.getString(xId + _from.position) : null); // Retrieve value
                }
              }
            }

            properties.insertStatement.bindLong(4,
              (_from.fieldOffset(8) != 0 ? _from.buffer.get(_from.fieldOffset(8) + _from.position) : (byte) 0));
            properties.insertStatement.bindLong(5,
              (_from.fieldOffset(10) != 0 ? _from.buffer.get(_from.fieldOffset(10) + _from.position) : (byte) 0));


            if (!((_from.fieldOffset(12) != 0 ? _from.buffer.getInt(_from.fieldOffset(12) + _from.position) : -1) != -1)) {
              properties.insertStatement.bindNull(6);
            } else {
              properties.insertStatement.bindLong(6,
                (_from.fieldOffset(12) != 0 ? _from.buffer.getInt(_from.fieldOffset(12) + _from.position) : -1));
            }

            if (!((_from.fieldOffset(14) != 0 ? _from.buffer.getInt(_from.fieldOffset(14) + _from.position) : -1) != -1)) {
              properties.insertStatement.bindNull(7);
            } else {
              properties.insertStatement.bindLong(7,
                (_from.fieldOffset(14) != 0 ? _from.buffer.getInt(_from.fieldOffset(14) + _from.position) : -1));
            }

            properties.insertStatement.execute();
          }

        }
        
        // The key is the id from the message, not the server id, because notifications refer to
        // campaigns by that id.
        campaignIdToReferenceId.put(cc.getId(), campaignId);
      }
      
    }

    // Process notifications...
    // Preallocate structs to prevent memory allocations
    final GeohashNotification gn;
    {
      final GeohashNotification e = new GeohashNotification();
      gn = e;
    }
    
    final GeohashGroup gg;
    {
      final GeohashGroup e = new GeohashGroup();
      gg = e;
    }
    
    final NotificationCounters counters;
    {
      counters = new NotificationCounters();
    }
    
    final NotificationTag matcherEntry;
    {
      matcherEntry = new NotificationTag();
    }
    
    final Coordinate coordinate;
    {
      coordinate = new Coordinate();
    }
    
    final NotificationAction triggerEntry;
    {
      triggerEntry = new NotificationAction();
    }
    
    final HashSet<String> dbKeys = new HashSet<>();

    // Zero means the highest polygon id has not been read yet. It is queried once, and each new
    // polygon then takes the next id. Example: with 40 as the highest id, the first new polygon
    // gets id 41.
    long nOfPolys = 0L; // Last polygon entry id, used to generate the ids of inserted polygons
    
    for (int i = 0, iid = syncMessage.geohashGroupCount(); i < iid; ++i) {
      
      final GeohashGroup ge;
      {
        ge = syncMessage.getGeohashGroup(gg, i);
      }
      
      {
        ge.getGeohash(); // Retrieve geohash
        ge.notificationCount();
      }

      final long geohashId;
      // Does the record exist?
      if (!fullSync) {
        geohashId = geohashStore.insert(ge);
      } else {
        final Cursor cursor = geohashStore.database.query("geohash", new String[] { "id" }, "value = ?", new String[] { ge.getGeohash() }, null, null, null);

        try {
          geohashId = cursor.moveToFirst() ? cursor.getLong(0) : geohashStore.insert(ge);
        } finally {
          cursor.close();
        }
      }
      
      for (int i1 = 0, iid1 = ge.notificationCount(); i1 < iid1; ++i1) {
        
        final GeohashNotification t;
        {
          t = ge.getNotification(gn, i1);
        }
        
        final long notificationId;
        {
          // Unboxing throws if the notification's campaign id is not among the campaigns in this
          // message.
          final long campaignId = campaignIdToReferenceId.get(t.getCampaignId());
          
          {
            notificationStore.loadLastId();
            notificationId = notificationStore.lastId + 1L;
            notificationStore.lastId = notificationId;
            notificationStore.insertStatement.bindLong(1, notificationId);

            // Campaign table id of the notification's campaign
            notificationStore.insertStatement.bindLong(2, campaignId);

            // Set geofenceid
            if (!((t.getGeofenceId()) != null)) {
              notificationStore.insertStatement.bindNull(3);
            } else {
              notificationStore.insertStatement.bindString(3, (t.getGeofenceId()));
            }

            final Struct regionCoordinate;
            {
              final int _offset = t.fieldOffset(16); // Retrieve offset of region field
              if (_offset != 0) {
                // The region is an inline struct: the latitude float is at +0 and the longitude
                // float at +4, with no indirection.
                coordinate.position = _offset + t.position;
                coordinate.buffer = t.buffer;
                regionCoordinate = coordinate;
              } else {
                regionCoordinate = null;
              }
            }

            if (regionCoordinate != null) {
              // Set latitude
              notificationStore.insertStatement.bindDouble(4,
                regionCoordinate.buffer.getFloat(regionCoordinate.position + 0));

              // Set longitude
              notificationStore.insertStatement.bindDouble(5,
                regionCoordinate.buffer.getFloat(regionCoordinate.position + 4));
            } else {
              notificationStore.insertStatement.bindNull(4);
              notificationStore.insertStatement.bindNull(5);
            }

            if (!((t.getRadius()) != -1)) {
              notificationStore.insertStatement.bindNull(6);
            } else {
              notificationStore.insertStatement.bindLong(6, t.getRadius());
            }

            // Columns 7 and 8 need both a radius and a region. They hold the radius in degrees of
            // latitude (about 111111 metres per degree) and of longitude, where that is scaled by
            // cos(latitude). Example: a radius of 100 at latitude 60 gives 100 / (0.5 * 111111), or
            // about 0.0018, in column 8.
            if (!((t.getRadius()) != -1 && regionCoordinate != null)) {
              notificationStore.insertStatement.bindNull(7);
              notificationStore.insertStatement.bindNull(8);
            } else {
              notificationStore.insertStatement.bindDouble(7, t.getRadius() / 111111.0);
              // Radius in degrees of longitude at the region's latitude
              notificationStore.insertStatement.bindDouble(8, t.getRadius() / (Math.cos(Math.toRadians(
                regionCoordinate.buffer.getFloat(regionCoordinate.position + 0))) * 111111.0));
            }

            notificationStore.insertStatement.bindNull(9);
            notificationStore.insertStatement.bindNull(10);

            {
              final ParsedMessage _from;
              {
                final int offset = t.fieldOffset(20);
                if (offset != 0) {
                  // The counters table is reached through an offset stored in the field, unlike
                  // the inline region struct.
                  counters.position = t.indirect(offset + t.position);
                  counters.buffer = t.buffer;
                  _from = counters;
                } else {
                  _from = null;
                }
              }
              
              if (_from != null) {
                notificationStore.bindNullableLong(
                  notificationStore.insertStatement, 11,
                  (_from.fieldOffset(4) != 0 ? _from.buffer.getInt(_from.fieldOffset(4) + _from.position) & 0xffffffffL : 0L)
                );
                
                notificationStore.bindNullableLong(
                  notificationStore.insertStatement, 12,
                  (_from.fieldOffset(6) != 0 ? _from.buffer.getInt(_from.fieldOffset(6) + _from.position) & 0xffffffffL : 0L)
                );
                
                notificationStore.bindNullableLong(
                  notificationStore.insertStatement, 13,
                  (_from.fieldOffset(8) != 0 ? _from.buffer.getInt(_from.fieldOffset(8) + _from.position) & 0xffffffffL : 0L)
                );
                
                notificationStore.bindNullableLong(
                  notificationStore.insertStatement, 14,
                  (_from.fieldOffset(10) != 0 ? _from.buffer.getInt(_from.fieldOffset(10) + _from.position) & 0xffffffffL : 0L)
                );
                
                notificationStore.bindNullableLong(
                  notificationStore.insertStatement, 15,
                  (_from.fieldOffset(12) != 0 ? _from.buffer.getInt(_from.fieldOffset(12) + _from.position) & 0xffffffffL : 0L)
                );
                
                notificationStore.bindNullableLong(
                  notificationStore.insertStatement, 16,
                  (_from.fieldOffset(14) != 0 ? _from.buffer.getInt(_from.fieldOffset(14) + _from.position) & 0xffffffffL : 0L)
                );
                
                notificationStore.bindNullableLong(
                    notificationStore.insertStatement, 17,
                    (_from.fieldOffset(16) != 0 ? _from.buffer.getInt(_from.fieldOffset(16) + _from.position) & 0xffffffffL : 0L)
                );
                
              } else {
                notificationStore.insertStatement.bindNull(11);
                notificationStore.insertStatement.bindNull(12);
                notificationStore.insertStatement.bindNull(13);
                notificationStore.insertStatement.bindNull(14);
                notificationStore.insertStatement.bindNull(15);
                notificationStore.insertStatement.bindNull(16);
                notificationStore.insertStatement.bindNull(17);
              }
            }

            final String tag = t.getBeaconUuid();
            if (!((tag) != null)) {
              notificationStore.insertStatement.bindNull(18);
              notificationStore.insertStatement.bindNull(19);
              notificationStore.insertStatement.bindNull(20);
            } else {
              notificationStore.insertStatement.bindString(18, (tag));
              notificationStore.insertStatement.bindLong(19,
                (t.fieldOffset(12) != 0 ? t.buffer.getInt(t.fieldOffset(12) + t.position) : -1));
              if (!((t.fieldOffset(14) != 0 ? t.buffer.getInt(t.fieldOffset(14) + t.position) : -1) != -1)) {
                notificationStore.insertStatement.bindNull(20);
              } else {
                notificationStore.insertStatement.bindLong(20,
                  (t.fieldOffset(14) != 0 ? t.buffer.getInt(t.fieldOffset(14) + t.position) : -1));
              }
            }

            notificationStore.insertStatement.bindString(21,
              (t.fieldOffset(8) != 0 ? t.getString(t.fieldOffset(8) + t.position) : null));
            // These flags record whether polygon rows and action rows exist for this notification.
            notificationStore.insertStatement.bindLong(22, (t.polygonCount() > 0 ? 1 : 0));

            // Determine if we have actions for this notification
            {
              final int count30 =
                  t.fieldOffset(28) != 0 ?
                  t.vectorLength(t.fieldOffset(28)) :
                  0;

              notificationStore.insertStatement.bindLong(23, count30 > 0 ? 1 : 0);
            }

            notificationStore.insertStatement.execute();
          }
          
          {
            // Create a relation between the notification and the geohash
            final GeohashNotificationTable meta = notificationStore.geohashNotificationTable;
            {
              // The link row is what keeps the notification alive when later incremental syncs
              // remove unlinked notifications.
              meta.insertStatement.bindLong(1, geohashId);
              meta.insertStatement.bindLong(2, notificationId);
            }
            meta.insertStatement.execute();
          }
          
          for (int i2 = 0, iid2 = t.fieldOffset(22) != 0 ? t.vectorLength(t.fieldOffset(22)) : 0; i2 < iid2; ++i2) {
            
            // Store each tag entry of the notification
            final CustomRegionFieldsStore matcher = notificationStore.customRegionFieldsStore;
            final ParsedMessage m;
            {
              final int vectorOffset = t.fieldOffset(22);
              if (vectorOffset != 0) {
                matcherEntry.position = t.indirect(t.vectorStart(vectorOffset) + i2 * 4);
                matcherEntry.buffer = t.buffer;
                m = matcherEntry;
              } else {
                m = null;
              }
            }
            
            matcher.insertStatement.bindLong(1, notificationId);
            {
              int xId = m.fieldOffset(4); // Retrieve offset of key field
              matcher.insertStatement.bindString(2,
                xId != 0 ? m.getString(xId + m.position) : null); // Retrieve key
            }
            {
              int xId = m.fieldOffset(6); // Retrieve offset of value field
              matcher.insertStatement.bindString(3,
                xId != 0 ? m.getString(xId + m.position) : null); // Retrieve value
            }
            matcher.insertStatement.execute();
          }
          
          for (int i3 = 0, iid3 = t.fieldOffset(28) != 0 ? t.vectorLength(t.fieldOffset(28)) : 0; i3 < iid3; ++i3) {
            // Store the action in the processTrigger table
            final TriggerPropertiesStore processor = notificationStore.triggerPropertiesStore;
            final ParsedMessage action;
            {
              final int vectorOffset = t.fieldOffset(28);
              if (vectorOffset != 0) {
                triggerEntry.position = t.indirect(t.vectorStart(vectorOffset) + i3 * 4);
                triggerEntry.buffer = t.buffer;
                action = triggerEntry;
              } else {
                action = null;
              }
            }
            
            processor.insertStatement.bindLong(1, notificationId);
            {
              final int xId9 = action.fieldOffset(4); // Retrieve offset of key field
              processor.insertStatement.bindString(2,
                xId9 != 0 ? action.getString(xId9 + action.position) : null); // Retrieve key
            }
            {
              final int xId = action.fieldOffset(6); // Retrieve offset of value field
              processor.insertStatement.bindString(3,
                xId != 0 ? action.getString(xId + action.position) : null); // Retrieve value
            }
            processor.insertStatement.execute();
          }
          
          // This equals the notificationId allocated above, since nothing in between changes
          // lastId.
          final long nId = notificationStore.lastId;
          
          {
            if (t.polygonCount() > 0) {
              // gn is the preallocated object that ge.getNotification filled, so it describes the
              // same notification as t.
              final int lenPolygonCoordinateArr = gn.polygonCount();
              
              if (lenPolygonCoordinateArr != 0) {
                // Create a PolygonVertex object only once
                final Struct pv;
                {
                  pv = new PolygonVertex();
                }
                
                for (int polyCoordinateArrIndex = 0; polyCoordinateArrIndex < lenPolygonCoordinateArr; ++polyCoordinateArrIndex) {
                  // Generate entry id
                  if (nOfPolys == 0L) {
                    nOfPolys = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(id), 0) FROM polygon", null);
                  }

                  nOfPolys += 1L;
                  
                  final Struct polyCoordinate;
                  {
                    final int vectorOffset = gn.fieldOffset(24);
                    if (vectorOffset != 0) {
                      // Polygon vertices are inline structs of 12 bytes each: three floats at +0,
                      // +4 and +8, holding latitude, longitude and match range.
                      pv.position = gn.vectorStart(vectorOffset) + polyCoordinateArrIndex * 12;
                      pv.buffer = gn.buffer;
                      polyCoordinate = pv;
                    } else {
                      polyCoordinate = null;
                    }
                  }
                  
                  {
                    polygonStore.bindLong(1, nOfPolys); // Set polygonId
                    polygonStore.bindLong(2, nId);
                    polygonStore.bindDouble(3, polyCoordinate.buffer.getFloat(polyCoordinate.position + 0));
                    polygonStore.bindDouble(4, polyCoordinate.buffer.getFloat(polyCoordinate.position + 4));
                    polygonStore.bindDouble(5, polyCoordinate.buffer.getFloat(polyCoordinate.position + 8));
                    polygonStore.execute();
                  }
                }
              }
              
            }
          }
          
        }
        
        // Create a key set out of the used tags
        if (t.getBeaconUuid() != null) {
          // Only notifications that have a tag add to the returned key set, and the set holds no
          // duplicates.
          dbKeys.add(t.getBeaconUuid());
        }
      }
    }

    
    // Properties are saved inside the same open transaction, before the commit.
    saveProperties(syncMessage);

    final KeySet keySet = new KeySet(dbKeys);
    
    databaseHelper.commitTransaction();
    
    return keySet;
    } finally {
      // Still open only when the store failed before the commit: ending it unmarked rolls it back,
      // so a message that can't be stored leaves the data as it was.
      if (databaseHelper.database.inTransaction()) {
        databaseHelper.database.endTransaction();
      }
    }
  }

}
