/*
 * Writes one decoded sync message into the local SQLite tables: geohashes, campaigns with their
 * timespans and segmentation properties, notifications with their geohash links, custom region
 * fields, trigger properties and polygon vertices, cooldown groups, and server-side settings.
 * storeSyncData builds one helper store per table on the same database handle and first deletes
 * stale rows, either everything tied to the message's geohashes or only the notifications named by
 * campaign and geofence. It then inserts campaigns before notifications, because each notification
 * needs its campaign's new row id, and writes each notification's child rows right after it.
 * Message fields are read by offset: an offset of 0 means the field is absent and a default of
 * null, -1 or 0 is used, which many columns turn into SQL NULL. The work runs in one transaction
 * committed at the end, and the beacon UUIDs met along the way are returned as a key set.
 */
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
  /**
   * Receives the server-side properties. saveProperties casts it to SettingsRepository to reach
   * its database and putProperty, so any other Formatter implementation makes that method throw
   * ClassCastException.
   */
  public final Formatter propertyStore;
  
  public SyncDataWriter(final DatabaseHelper databaseHelper, final Formatter propertyStore) {
    this.databaseHelper = databaseHelper;
    this.propertyStore = propertyStore;
  }
  
  /**
   * Writes server-side settings from the message. When boolean field 22 is set, every row with
   * is_server_side = 1 is deleted first, so the message's list becomes the whole server-side set;
   * otherwise entries are passed on without clearing. Each entry of vector field 20 gives a key
   * (field 4) and a value (field 6), either null when absent, and goes to putProperty with the
   * server-side flag set. An absent vector counts as zero entries. It also runs on its own,
   * outside storeSyncData.
   */
  public final void saveProperties(final PushMessage syncMessage) {
    final int flushOffset = syncMessage.fieldOffset(22);
    // An offset of 0 means the field was not written, so the flag defaults to false; otherwise the
    // byte at offset plus the table's position is read and any non-zero value counts as true.
    final boolean flush = (flushOffset != 0) && (0 != syncMessage.buffer.get(flushOffset + syncMessage.position));
    
    if (flush) {
      final SQLiteDatabase db = ((SettingsRepository)this.propertyStore).helper.getDatabase();
      db.execSQL("DELETE FROM properties where is_server_side = 1");
    }
    
    for (int i = 0, propertiesOffset = syncMessage.fieldOffset(20), propertyCount = propertiesOffset != 0 ? syncMessage.vectorLength(propertiesOffset) : 0; i < propertyCount; ++i) {
      final String key;
      final String value;
      
      {
        final ParsedMessage propEntry = syncMessage.getProperty(i);
        final int keyOffset = propEntry.fieldOffset(4); // Retrieve offset of key field
        key = keyOffset != 0 ? propEntry.getString(keyOffset + propEntry.position) : null; // Retrieve key
        final ParsedMessage valueEntry = syncMessage.getProperty(i);
        final int valueOffset = valueEntry.fieldOffset(6); // Retrieve offset of value field
        value = valueOffset != 0 ? valueEntry.getString(valueOffset + valueEntry.position) : null; // Retrieve value
        
        ((SettingsRepository) this.propertyStore).putProperty(key, value, true);
      }
    }
  }
  
  /**
   * Writes one sync message into the database inside a single transaction and returns the set of
   * beacon UUIDs that were stored. Stale rows are removed first, then cooldown groups,
   * campaigns, notifications and their child rows are inserted, and the server-side properties are
   * saved last.
   */
  public KeySet storeSyncData(final PushMessage syncMessage) {
    // Every table store built below is given this handle.
    final SQLiteDatabase db = databaseHelper.getDatabase();
    
    {
      // A transaction is begun only when none is active, so a caller that already holds one is not
      // begun twice; the commit near the end and the check in finally decide how it ends.
      if (!databaseHelper.database.inTransaction()) {
        databaseHelper.database.beginTransaction();
      }
    }

    // Everything up to the commit sits in this try so that an exception thrown while reading the
    // message or running a statement reaches finally with the transaction still open.
    try {
    final GeohashNotificationTable geohashNotificationTable;
    {
      geohashNotificationTable = new GeohashNotificationTable(db);
    }
    
    final GeohashTable geohashTable;
    {
      geohashTable = new GeohashTable(db);
    }
    
    final CustomRegionFieldsStore customRegionFieldsStore;
    {
      customRegionFieldsStore = new CustomRegionFieldsStore(db);
    }
    
    final NotificationTable notificationTable;
    {
      final TriggerPropertiesStore triggerPropertiesStore;
      {
        triggerPropertiesStore = new TriggerPropertiesStore(db);
      }
      // The notification table is given the geohash link, custom region field and trigger property
      // stores; the notification loop later reaches them through its fields, not through these
      // locals.
      notificationTable = new NotificationTable(db, 
        geohashNotificationTable, 
        customRegionFieldsStore, 
        triggerPropertiesStore
      );
    }
    
    final SegmentationPropertyTable segmentationPropertyTable;
    {
      segmentationPropertyTable = new SegmentationPropertyTable(db);
    }
    
    final TimespanStore timespanStore;
    {
      timespanStore = new TimespanStore(db);
    }
    
    final CampaignTable campaignTable;
    {
      // Campaign inserts write their timespans and segmentation properties through the two stores
      // handed in here.
      campaignTable = new CampaignTable(db, segmentationPropertyTable, timespanStore);
    }
    
    final CooldownGroupStore cooldownGroupStore;
    {
      cooldownGroupStore = new CooldownGroupStore(db);
    }
    
    // Polygon ids are supplied by this code, not generated by the database; see the
    // lastPolygonId counter below.
    final SQLiteStatement polygonInsertStatement = db.compileStatement(
      "INSERT INTO polygon" + 
      "(id, notification_internal_id, latitude, longitude, match_range) VALUES " +
      "(?, ?, ?, ?, ?)"
    );

    // Picks the cleanup strategy: a full update drops everything tied to the message's geohashes,
    // while a quick update removes only notifications it is about to resend and keeps existing
    // geohash rows.
    final boolean quickUpdate = syncMessage.isQuickUpdate();

    // Remove all the entries in polygons, geohashes, notifications and campaigns that are stale
    if (!quickUpdate) {
      // Full update: each geohash group's value is deleted from the geohash table. The statements
      // after the loop then remove notifications with no geohash_notification row, polygons whose
      // notification is gone, and campaigns left with no notification, in that order.
      for (int i = 0; i < syncMessage.geohashGroupCount(); ++i) {
        syncMessage.getGeohashGroup(i).getGeohash();

        // remove any old geohashes from the table
        final String geohash = syncMessage.getGeohashGroup(i).getGeohash();
        geohashTable.database.execSQL("DELETE FROM geohash WHERE value=?", new String[] { geohash });
      }

      // remove all the entries in notifications which aren't linked to a geohash
      notificationTable.database.execSQL("DELETE FROM notification WHERE id IN (" +
        "    SELECT id FROM notification n " +
        "LEFT OUTER JOIN geohash_notification gn " +
        "ON n.id = gn.notificationid " +
        "WHERE gn.notificationid IS NULL " +
      ")");

      // remove all the polygon entries which aren't linked to a notification anymore
      db.execSQL("DELETE FROM polygon WHERE notification_internal_id NOT IN " +
        "( SELECT id FROM notification)");
      
      // delete all campaigns that don't have a corresponding notification
      campaignTable.database.execSQL("DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");
    } else {
      // Quick update: maps each campaign's id in the message to its server id (field 6), because
      // notifications name their campaign only by the message id while stored rows are matched by
      // server id. If two campaigns share an id the later one wins; an absent server id stores
      // null.
      final HashMap<Long, String> campaignIdToServerId;
      {
        campaignIdToServerId = new HashMap<>();
        
        for (int i = 0, campaignCount = syncMessage.campaignCount(); i < campaignCount; ++i) {
          final PropertyEntry campaign;
          {
            final PropertyEntry e = new PropertyEntry();
            campaign = syncMessage.getCampaign(e, i);
          }
          
          final long campaignId = campaign.getId();
          final int serverIdOffset = campaign.fieldOffset(6);
          final String campaignServerId =
            serverIdOffset != 0 ? campaign.getString(serverIdOffset + campaign.position) : null;
          campaignIdToServerId.put(campaignId, campaignServerId);
        }
        
      }
      
      final List<String[]> deleteParams;
      {
        deleteParams = new ArrayList<>();

        // Collects one {campaign server id, geofence id} pair per incoming notification whose
        // campaign has a non-null server id; an unknown campaign id gets null from the map and is
        // skipped. Example: campaign 7 with server id "c-7" and a notification with geofence "g1"
        // yields {"c-7", "g1"}.
        for (int i = 0, geohashGroupCount = syncMessage.geohashGroupCount(); i < geohashGroupCount; ++i) {

          GeohashGroup geohashGroup;
          {
            geohashGroup = syncMessage.getGeohashGroup(i);
          }

          for (int j = 0, notificationCount = geohashGroup.notificationCount(); j < notificationCount; ++j) {

            // Create a GeohashNotification object
            GeohashNotification notification;
            {
              notification = new GeohashNotification();  
              notification = geohashGroup.getNotification(notification, j);
            }

            final long campaignId = notification.getCampaignId();
            final String geofenceId = notification.getGeofenceId();

            final String campaignServerId = campaignIdToServerId.get(campaignId);
            if (campaignServerId != null) {
              deleteParams.add(new String[] {campaignServerId, geofenceId });
            }

          }

        }
      }

      // Called even when no pair was collected, in which case an empty array is passed.
      notificationTable.deleteByCampaignAndGeofence(
              deleteParams.toArray(new String[0][]));
    }

    // Delete the notifications listed for removal by campaign and geofence
    if ((syncMessage.fieldOffset(8) != 0
        ? syncMessage.vectorLength(syncMessage.fieldOffset(8)) : 0) > 0) {
      // Field 8 is an explicit removal list applied on both update paths. Each element is a table
      // whose key (field 4) and value (field 6) are copied into a two-slot row in the same order
      // as the quick-update pairs, since both go to deleteByCampaignAndGeofence.
      final String[][] stringPairs;
      {
        final int pairCount = syncMessage.fieldOffset(8) != 0
            ? syncMessage.vectorLength(syncMessage.fieldOffset(8)) : 0;
        stringPairs = new String[pairCount][2];
        for (int i = 0; i < stringPairs.length; i++) {
          final KeyValuePair pair;
          {
            final KeyValuePair e = new KeyValuePair();
            final int vectorOffset = syncMessage.fieldOffset(8);
            if (vectorOffset != 0) {
              // Vector elements here are 4-byte offsets, so element i is found at vectorStart plus
              // i * 4 and followed through indirect to its table; element 3 is read 12 bytes past
              // the start. The enclosing check saw a non-empty vector, so this branch is the one
              // taken.
              e.position = syncMessage.indirect(syncMessage.vectorStart(vectorOffset) + i * 4);
              e.buffer = syncMessage.buffer;
              pair = e;
            } else {
              pair = null;
            }
          }
          
          {
            final int keyOffset = pair.fieldOffset(4); // Retrieve offset of key field
            stringPairs[i][0] =
              keyOffset != 0 ? pair.getString(keyOffset + pair.position) : null; // Retrieve key
          }
          {
            final int valueOffset = pair.fieldOffset(6); // Retrieve offset of value field
            stringPairs[i][1] =
              valueOffset != 0 ? pair.getString(valueOffset + pair.position) : null; // Retrieve value
          }
        }
      }
      notificationTable.deleteByCampaignAndGeofence(stringPairs);
    }

    // Delete all campaigns we don't have any notifications for anymore
    campaignTable.database.execSQL("DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");

    // Process cooldown groups...
    syncMessage.cooldownGroupCount();
    final StringList cooldownGroupEntry;
    {
      cooldownGroupEntry = new StringList();
    }
    {
      // All cooldown group ids in the message are collected and passed to deleteByIds before any
      // insert, then every group is inserted again with the message's values. With no groups in
      // the message nothing is deleted.
      if (syncMessage.cooldownGroupCount() > 0) {
        final String[] cooldownGroupIds = new String[syncMessage.cooldownGroupCount()];
        for (int i = 0; i < syncMessage.cooldownGroupCount(); i++) {
          final ParsedMessage cooldownGroup;
          {
            // The one StringList accessor is repositioned on each call, so the id is copied out
            // before the next iteration moves it.
            cooldownGroup = syncMessage.getCooldownGroup(cooldownGroupEntry, i);
          }
          
          {
            final int idOffset = cooldownGroup.fieldOffset(4); // Retrieve offset of id field
            cooldownGroupIds[i] = idOffset != 0 ? cooldownGroup.getString(idOffset + cooldownGroup.position) : null; // Retrieve id
          }
        }

        cooldownGroupStore.deleteByIds(cooldownGroupIds);

        for (int i = 0; i < syncMessage.cooldownGroupCount(); i++) {
          final ParsedMessage cooldownGroup;
          {
            cooldownGroup = syncMessage.getCooldownGroup(cooldownGroupEntry, i);
          }

          // Column 1 takes the group id (field 4); column 2 takes int field 6, and an absent field
          // is stored as -1 rather than NULL.
          cooldownGroupStore.insertStatement.bindString(1,
            (cooldownGroup.fieldOffset(4) != 0 ? cooldownGroup.getString(cooldownGroup.fieldOffset(4) + cooldownGroup.position) : null));
          cooldownGroupStore.insertStatement.bindLong(2,
            (cooldownGroup.fieldOffset(6) != 0 ? cooldownGroup.buffer.getInt(cooldownGroup.fieldOffset(6) + cooldownGroup.position) : -1));

          cooldownGroupStore.insertStatement.execute();
        }
      }

    }

    // Process campaigns...
    final ParsedMessage segmentationEntry;
    {
      // segmentationEntry and campaignEntry are single accessors reused for every element and
      // campaign; each iteration repositions them, so their values are bound before the loop moves
      // on.
      final ActionItemTable e = new ActionItemTable();
      segmentationEntry = e;
    }
    
    final PropertyEntry campaignEntry;
    {
      final PropertyEntry e = new PropertyEntry();
      campaignEntry = e;
    }
    
    {
      syncMessage.campaignCount();
    }
    
    // Map the campaign id of the sync data to its campaign table identifier
    final HashMap<Long, Long> campaignIdToReferenceId;
    {
      // Maps the campaign id in the message to the row id inserted for it; the notification loop
      // looks each notification's campaign up here, so all campaigns are inserted before any
      // notification.
      campaignIdToReferenceId = new HashMap<>(syncMessage.campaignCount());

      for (int i = 0; i < syncMessage.campaignCount(); i++) {
        final PropertyEntry campaign;
        {
          campaign = syncMessage.getCampaign(campaignEntry, i);
        }

        // Ids are assigned here, not by the database: loadLastId is called before each insert, the
        // new id is lastId plus one and is stored back. Example: lastId 12 after loading gives
        // this campaign 13 and leaves lastId at 13.
        campaignTable.loadLastId();
        final long campaignId = campaignTable.lastId + 1L;
        campaignTable.lastId = campaignId;

        campaignTable.insertStatement.bindLong(1, campaignId);

        {
          final int serverIdOffset = campaign.fieldOffset(6); // Retrieve offset of server id field
          String campaignServerId =
            serverIdOffset != 0 ? campaign.getString(serverIdOffset + campaign.position) : null; // Retrieve server id
          // Column 2 is the server id; SQLiteStatement.bindString does not accept null, so a
          // campaign needs a server id to be stored.
          campaignTable.insertStatement.bindString(2, campaignServerId);
        }
        {
          // Optional strings follow one pattern: the field is read to test for null, NULL is bound
          // when absent, and the field is read again to bind it. Column 3 takes field 8, column 5
          // field 10 and column 8 field 20.
          if (!((campaign.fieldOffset(8) != 0 ? campaign.getString(campaign.fieldOffset(8) + campaign.position) : null) != null)) {
            campaignTable.insertStatement.bindNull(3);
          } else {
            final int messageOffset = campaign.fieldOffset(8);
            campaignTable.insertStatement.bindString(3,
              messageOffset != 0 ? campaign.getString(messageOffset + campaign.position) : null);
          }
        }
        {
          // Column 4 comes from byte field 12; an absent field and a stored 0 both give NULL, any
          // other byte is bound as a number, so 3 binds 3.
          if ((campaign.fieldOffset(12) != 0 ? campaign.buffer.get(campaign.fieldOffset(12) + campaign.position) : (byte) 0) == 0) {
            campaignTable.insertStatement.bindNull(4);
          } else {
            campaignTable.insertStatement.bindLong(4,
              (campaign.fieldOffset(12) != 0 ? campaign.buffer.get(campaign.fieldOffset(12) + campaign.position) : (byte) 0));
          }
        }

        if (!((campaign.fieldOffset(10) != 0 ? campaign.getString(campaign.fieldOffset(10) + campaign.position) : null) != null)) {
          campaignTable.insertStatement.bindNull(5);
        } else {
          campaignTable.insertStatement.bindString(5,
            (campaign.fieldOffset(10) != 0 ? campaign.getString(campaign.fieldOffset(10) + campaign.position) : null));
        }

        {
          // Boolean bytes are stored as 1 or 0, absent meaning 0: field 14 here and field 16 for
          // column 12.
          campaignTable.insertStatement.bindLong(6,
            (campaign.fieldOffset(14) != 0 ? campaign.buffer.get(campaign.fieldOffset(14) + campaign.position) != 0 : false) ? 1 : 0);
        }

        // Optional numbers use -1 as the absent marker: int fields 18 and 22 and long fields 24
        // and 26 fill columns 7, 9, 10 and 11, and a stored -1 gives NULL just like an absent
        // field.
        if (!((campaign.fieldOffset(18) != 0 ? campaign.buffer.getInt(campaign.fieldOffset(18) + campaign.position) : -1) != -1)) {
          campaignTable.insertStatement.bindNull(7);
        } else {
          campaignTable.insertStatement.bindLong(7,
            (campaign.fieldOffset(18) != 0 ? campaign.buffer.getInt(campaign.fieldOffset(18) + campaign.position) : -1));
        }

        if (!((campaign.fieldOffset(20) != 0 ? campaign.getString(campaign.fieldOffset(20) + campaign.position) : null) != null)) {
          campaignTable.insertStatement.bindNull(8);
        } else {
          {
            final int experimentIdOffset = campaign.fieldOffset(20);
            campaignTable.insertStatement.bindString(8,
              experimentIdOffset != 0 ? campaign.getString(experimentIdOffset + campaign.position) : null);
          }
        }

        if (!((campaign.fieldOffset(22) != 0 ? campaign.buffer.getInt(campaign.fieldOffset(22) + campaign.position) : -1) != -1)) {
          campaignTable.insertStatement.bindNull(9);
        } else {
          campaignTable.insertStatement.bindLong(9,
            (campaign.fieldOffset(22) != 0 ? campaign.buffer.getInt(campaign.fieldOffset(22) + campaign.position) : -1));
        }

        if (!((campaign.fieldOffset(24) != 0 ? campaign.buffer.getLong(campaign.fieldOffset(24) + campaign.position) : -1L) != -1L)) {
          campaignTable.insertStatement.bindNull(10);
        } else {
          campaignTable.insertStatement.bindLong(10, (campaign.fieldOffset(24) != 0 ? campaign.buffer.getLong(campaign.fieldOffset(24) + campaign.position) : -1L));
        }

        if (!((campaign.fieldOffset(26) != 0 ? campaign.buffer.getLong(campaign.fieldOffset(26) + campaign.position) : -1L) != -1L)) {
          campaignTable.insertStatement.bindNull(11);
        } else {
          campaignTable.insertStatement.bindLong(11, (campaign.fieldOffset(26) != 0 ? campaign.buffer.getLong(campaign.fieldOffset(26) + campaign.position) : -1L));
        }

        {
          campaignTable.insertStatement.bindLong(12,
            (campaign.fieldOffset(16) != 0 ? campaign.buffer.get(campaign.fieldOffset(16) + campaign.position) != 0 : false) ? 1 : 0);
        }

        // All twelve parameters are bound afresh for each campaign, so no value from the previous
        // campaign carries over.
        campaignTable.insertStatement.execute();

        {
          // Each entry of vector field 30 becomes a timespan row for the new campaign id; its long
          // fields 4 and 6 are bound as read, so an absent one is stored as -1.
          for (int j = 0; j < (campaign.fieldOffset(30) != 0 ? campaign.vectorLength(campaign.fieldOffset(30)) : 0); ++j) {
            final TimespanStore timespans = campaignTable.timespanStore;
            final ScheduleEntry timespan;
            {
              final ScheduleEntry e = new ScheduleEntry();
              final int vectorOffset = campaign.fieldOffset(30);
              if (vectorOffset != 0) {
                e.position = campaign.indirect(campaign.vectorStart(vectorOffset) + j * 4);
                e.buffer = campaign.buffer;
                timespan = e;
              } else {
                timespan = null;
              }
            }

            timespans.insertStatement.bindLong(1, campaignId);
            timespans.insertStatement.bindLong(2, (timespan.fieldOffset(4) != 0 ? timespan.buffer.getLong(timespan.fieldOffset(4) + timespan.position) : -1L));
            timespans.insertStatement.bindLong(3, (timespan.fieldOffset(6) != 0 ? timespan.buffer.getLong(timespan.fieldOffset(6) + timespan.position) : -1L));

            timespans.insertStatement.execute();
          }
        }

        {
          // Each entry of vector field 28 becomes a segmentation property row for the new campaign
          // id: key in column 2, value or NULL in column 3, byte fields 8 and 10 in columns 4 and
          // 5 (0 when absent), int fields 12 and 14 in columns 6 and 7 with -1 turned into NULL.
          for (int j = 0; j < (campaign.fieldOffset(28) != 0 ? campaign.vectorLength(campaign.fieldOffset(28)) : 0); ++j) {
            final SegmentationPropertyTable properties = campaignTable.segmentationPropertyTable;
            final ParsedMessage segmentationProperty;
            {
              final int vectorOffset = campaign.fieldOffset(28);
              if (vectorOffset != 0) {
                segmentationEntry.position = campaign.indirect(campaign.vectorStart(vectorOffset) + j * 4);
                segmentationEntry.buffer = campaign.buffer;
                segmentationProperty = segmentationEntry;
              } else {
                segmentationProperty = null;
              }
            }

            properties.insertStatement.bindLong(1, campaignId);
            {
              final int keyOffset = segmentationProperty.fieldOffset(4); // Retrieve offset of key field
              properties.insertStatement.bindString(2,
                keyOffset != 0 ? segmentationProperty.getString(keyOffset + segmentationProperty.position) : null); // Retrieve key
            }
            {
              if (!((segmentationProperty.fieldOffset(6) != 0 ? segmentationProperty.getString(segmentationProperty.fieldOffset(6) + segmentationProperty.position) : null) != null)) {
                properties.insertStatement.bindNull(3);
              } else {
                {
                  final int valueOffset = segmentationProperty.fieldOffset(6); // Retrieve offset of value field
                  properties.insertStatement.bindString(3,
                    valueOffset != 0 ? segmentationProperty.getString(valueOffset + segmentationProperty.position) : null); // Retrieve value
                }
              }
            }

            properties.insertStatement.bindLong(4,
              (segmentationProperty.fieldOffset(8) != 0 ? segmentationProperty.buffer.get(segmentationProperty.fieldOffset(8) + segmentationProperty.position) : (byte) 0));
            properties.insertStatement.bindLong(5,
              (segmentationProperty.fieldOffset(10) != 0 ? segmentationProperty.buffer.get(segmentationProperty.fieldOffset(10) + segmentationProperty.position) : (byte) 0));


            if (!((segmentationProperty.fieldOffset(12) != 0 ? segmentationProperty.buffer.getInt(segmentationProperty.fieldOffset(12) + segmentationProperty.position) : -1) != -1)) {
              properties.insertStatement.bindNull(6);
            } else {
              properties.insertStatement.bindLong(6,
                (segmentationProperty.fieldOffset(12) != 0 ? segmentationProperty.buffer.getInt(segmentationProperty.fieldOffset(12) + segmentationProperty.position) : -1));
            }

            if (!((segmentationProperty.fieldOffset(14) != 0 ? segmentationProperty.buffer.getInt(segmentationProperty.fieldOffset(14) + segmentationProperty.position) : -1) != -1)) {
              properties.insertStatement.bindNull(7);
            } else {
              properties.insertStatement.bindLong(7,
                (segmentationProperty.fieldOffset(14) != 0 ? segmentationProperty.buffer.getInt(segmentationProperty.fieldOffset(14) + segmentationProperty.position) : -1));
            }

            properties.insertStatement.execute();
          }

        }
        
        // Example: a campaign with message id 5 inserted as row 13 maps 5 to 13.
        campaignIdToReferenceId.put(campaign.getId(), campaignId);
      }
      
    }

    // Process notifications...
    // Preallocate structs to prevent memory allocations
    final GeohashNotification notificationEntry;
    {
      final GeohashNotification e = new GeohashNotification();
      notificationEntry = e;
    }
    
    final GeohashGroup geohashGroupEntry;
    {
      final GeohashGroup e = new GeohashGroup();
      geohashGroupEntry = e;
    }
    
    final NotificationCounters openingHoursEntry;
    {
      openingHoursEntry = new NotificationCounters();
    }
    
    final NotificationTag customFieldEntry;
    {
      customFieldEntry = new NotificationTag();
    }
    
    final Coordinate coordinate;
    {
      coordinate = new Coordinate();
    }
    
    final NotificationAction triggerEntry;
    {
      triggerEntry = new NotificationAction();
    }
    
    final HashSet<String> beaconUuids = new HashSet<>();

    // Zero means the highest polygon id has not been read yet. It is queried once, and each new
    // polygon then takes the next id. Example: with 40 as the highest id, the first new polygon
    // gets id 41.
    long lastPolygonId = 0L; // Last polygon entry id, used to generate the ids of inserted polygons
    
    // Each geohash group yields one geohash row id, and every notification in the group is
    // inserted and linked to it.
    for (int i = 0, geohashGroupCount = syncMessage.geohashGroupCount(); i < geohashGroupCount; ++i) {
      
      final GeohashGroup geohashGroup;
      {
        geohashGroup = syncMessage.getGeohashGroup(geohashGroupEntry, i);
      }
      
      {
        geohashGroup.getGeohash(); // Retrieve geohash
        geohashGroup.notificationCount();
      }

      final long geohashId;
      // Does the record exist?
      if (!quickUpdate) {
        // Full update: the group's old rows were deleted earlier, and geohashTable.insert is
        // called with no lookup first.
        geohashId = geohashTable.insert(geohashGroup);
      } else {
        // Quick update keeps existing geohash rows: the id of the first row with this value is
        // reused, and insert runs only when none is found. The cursor is closed in finally even if
        // insert throws.
        final Cursor cursor = geohashTable.database.query("geohash", new String[] { "id" }, "value = ?", new String[] { geohashGroup.getGeohash() }, null, null, null);

        try {
          geohashId = cursor.moveToFirst() ? cursor.getLong(0) : geohashTable.insert(geohashGroup);
        } finally {
          cursor.close();
        }
      }
      
      for (int j = 0, notificationCount = geohashGroup.notificationCount(); j < notificationCount; ++j) {
        
        final GeohashNotification notification;
        {
          notification = geohashGroup.getNotification(notificationEntry, j);
        }
        
        final long notificationId;
        {
          // Translates the message's campaign id to the new campaign row id. The map must hold it:
          // for a campaign missing from this message get returns null, unboxing throws
          // NullPointerException, and the whole store is rolled back.
          final long campaignId = campaignIdToReferenceId.get(notification.getCampaignId());
          
          {
            // Notification ids come from the same reload, add one, store back steps as campaign
            // ids. The id is fixed before the insert because the link, region field, trigger
            // property and polygon rows all refer to it.
            notificationTable.loadLastId();
            notificationId = notificationTable.lastId + 1L;
            notificationTable.lastId = notificationId;
            notificationTable.insertStatement.bindLong(1, notificationId);

            // Campaign table id of the notification's campaign
            notificationTable.insertStatement.bindLong(2, campaignId);

            // Set geofenceid
            if (!((notification.getGeofenceId()) != null)) {
              notificationTable.insertStatement.bindNull(3);
            } else {
              notificationTable.insertStatement.bindString(3, (notification.getGeofenceId()));
            }

            final Struct regionCoordinate;
            {
              // Field 16 is a struct stored inline, so its position is the field offset plus the
              // table's position with no indirection; the shared Coordinate accessor is
              // repositioned for each notification.
              final int regionOffset = notification.fieldOffset(16); // Retrieve offset of region field
              if (regionOffset != 0) {
                coordinate.position = regionOffset + notification.position;
                coordinate.buffer = notification.buffer;
                regionCoordinate = coordinate;
              } else {
                regionCoordinate = null;
              }
            }

            // Latitude and longitude are 4-byte floats at +0 and +4 in the struct, widened to
            // double; without a region columns 4 and 5 are NULL.
            if (regionCoordinate != null) {
              // Set latitude
              notificationTable.insertStatement.bindDouble(4,
                regionCoordinate.buffer.getFloat(regionCoordinate.position + 0));

              // Set longitude
              notificationTable.insertStatement.bindDouble(5,
                regionCoordinate.buffer.getFloat(regionCoordinate.position + 4));
            } else {
              notificationTable.insertStatement.bindNull(4);
              notificationTable.insertStatement.bindNull(5);
            }

            // A radius of -1 marks it absent and gives NULL.
            if (!((notification.getRadius()) != -1)) {
              notificationTable.insertStatement.bindNull(6);
            } else {
              notificationTable.insertStatement.bindLong(6, notification.getRadius());
            }

            // Columns 7 and 8 need both a radius and a region. They hold the radius in degrees of
            // latitude (about 111111 metres per degree) and of longitude, where that is scaled by
            // cos(latitude). Example: a radius of 100 at latitude 60 gives 100 / (0.5 * 111111), or
            // about 0.0018, in column 8.
            if (!((notification.getRadius()) != -1 && regionCoordinate != null)) {
              notificationTable.insertStatement.bindNull(7);
              notificationTable.insertStatement.bindNull(8);
            } else {
              // Example for column 7: a radius of 100 gives 100 / 111111, about 0.0009, whatever
              // the latitude.
              notificationTable.insertStatement.bindDouble(7, notification.getRadius() / 111111.0);
              // Radius in degrees of longitude at the region's latitude
              notificationTable.insertStatement.bindDouble(8, notification.getRadius() / (Math.cos(Math.toRadians(
                regionCoordinate.buffer.getFloat(regionCoordinate.position + 0))) * 111111.0));
            }

            // Columns 9 and 10 are always NULL in rows written here.
            notificationTable.insertStatement.bindNull(9);
            notificationTable.insertStatement.bindNull(10);

            {
              final ParsedMessage openingHours;
              {
                final int offset = notification.fieldOffset(20);
                if (offset != 0) {
                  // The opening hours table is reached through an offset stored in the field, unlike
                  // the inline region struct.
                  openingHoursEntry.position = notification.indirect(offset + notification.position);
                  openingHoursEntry.buffer = notification.buffer;
                  openingHours = openingHoursEntry;
                } else {
                  openingHours = null;
                }
              }
              
              // Opening hours fill columns 11 to 17 from seven int fields. Each is masked with
              // 0xffffffffL so its bits read as unsigned, turning a stored -1 into 4294967295; an
              // absent field passes 0, left to bindNullableLong. With no opening-hours table all
              // seven columns are NULL.
              if (openingHours != null) {
                notificationTable.bindNullableLong(
                  notificationTable.insertStatement, 11,
                  (openingHours.fieldOffset(4) != 0 ? openingHours.buffer.getInt(openingHours.fieldOffset(4) + openingHours.position) & 0xffffffffL : 0L)
                );
                
                notificationTable.bindNullableLong(
                  notificationTable.insertStatement, 12,
                  (openingHours.fieldOffset(6) != 0 ? openingHours.buffer.getInt(openingHours.fieldOffset(6) + openingHours.position) & 0xffffffffL : 0L)
                );
                
                notificationTable.bindNullableLong(
                  notificationTable.insertStatement, 13,
                  (openingHours.fieldOffset(8) != 0 ? openingHours.buffer.getInt(openingHours.fieldOffset(8) + openingHours.position) & 0xffffffffL : 0L)
                );
                
                notificationTable.bindNullableLong(
                  notificationTable.insertStatement, 14,
                  (openingHours.fieldOffset(10) != 0 ? openingHours.buffer.getInt(openingHours.fieldOffset(10) + openingHours.position) & 0xffffffffL : 0L)
                );
                
                notificationTable.bindNullableLong(
                  notificationTable.insertStatement, 15,
                  (openingHours.fieldOffset(12) != 0 ? openingHours.buffer.getInt(openingHours.fieldOffset(12) + openingHours.position) & 0xffffffffL : 0L)
                );
                
                notificationTable.bindNullableLong(
                  notificationTable.insertStatement, 16,
                  (openingHours.fieldOffset(14) != 0 ? openingHours.buffer.getInt(openingHours.fieldOffset(14) + openingHours.position) & 0xffffffffL : 0L)
                );
                
                notificationTable.bindNullableLong(
                    notificationTable.insertStatement, 17,
                    (openingHours.fieldOffset(16) != 0 ? openingHours.buffer.getInt(openingHours.fieldOffset(16) + openingHours.position) & 0xffffffffL : 0L)
                );
                
              } else {
                notificationTable.insertStatement.bindNull(11);
                notificationTable.insertStatement.bindNull(12);
                notificationTable.insertStatement.bindNull(13);
                notificationTable.insertStatement.bindNull(14);
                notificationTable.insertStatement.bindNull(15);
                notificationTable.insertStatement.bindNull(16);
                notificationTable.insertStatement.bindNull(17);
              }
            }

            // Beacon columns 18 to 20 are filled only when the notification has a beacon UUID;
            // otherwise all three are NULL even if the numbers are set. With a UUID, column 19
            // takes int field 12 (-1 when absent, stored as is) and column 20 takes int field 14,
            // NULL when -1.
            final String beaconUuid = notification.getBeaconUuid();
            if (!((beaconUuid) != null)) {
              notificationTable.insertStatement.bindNull(18);
              notificationTable.insertStatement.bindNull(19);
              notificationTable.insertStatement.bindNull(20);
            } else {
              notificationTable.insertStatement.bindString(18, (beaconUuid));
              notificationTable.insertStatement.bindLong(19,
                (notification.fieldOffset(12) != 0 ? notification.buffer.getInt(notification.fieldOffset(12) + notification.position) : -1));
              if (!((notification.fieldOffset(14) != 0 ? notification.buffer.getInt(notification.fieldOffset(14) + notification.position) : -1) != -1)) {
                notificationTable.insertStatement.bindNull(20);
              } else {
                notificationTable.insertStatement.bindLong(20,
                  (notification.fieldOffset(14) != 0 ? notification.buffer.getInt(notification.fieldOffset(14) + notification.position) : -1));
              }
            }

            // Column 21 takes string field 8 with no NULL branch. Column 22 is 1 when the
            // notification has polygon vertices.
            notificationTable.insertStatement.bindString(21,
              (notification.fieldOffset(8) != 0 ? notification.getString(notification.fieldOffset(8) + notification.position) : null));
            notificationTable.insertStatement.bindLong(22, (notification.polygonCount() > 0 ? 1 : 0));

            // Determine if we have actions for this notification
            {
              final int triggerPropertyCount =
                  notification.fieldOffset(28) != 0 ?
                  notification.vectorLength(notification.fieldOffset(28)) :
                  0;

              // Vector field 28 sets this flag and also supplies the trigger property rows written
              // below.
              notificationTable.insertStatement.bindLong(23, triggerPropertyCount > 0 ? 1 : 0);
            }

            notificationTable.insertStatement.execute();
          }
          
          {
            // Create a relation between the notification and the geohash
            final GeohashNotificationTable geohashLinks = notificationTable.geohashNotificationTable;
            {
              // This link row ties the notification to its geohash; on a later full update,
              // notifications without such a row are the ones deleted.
              geohashLinks.insertStatement.bindLong(1, geohashId);
              geohashLinks.insertStatement.bindLong(2, notificationId);
            }
            geohashLinks.insertStatement.execute();
          }
          
          // Each entry of vector field 22 is stored as key (field 4) and value (field 6) against
          // the new notification id; the shared NotificationTag accessor is moved to each element
          // through its 4-byte offset.
          for (int k = 0, fieldCount = notification.fieldOffset(22) != 0 ? notification.vectorLength(notification.fieldOffset(22)) : 0; k < fieldCount; ++k) {
            
            // Store each custom region field of the notification
            final CustomRegionFieldsStore regionFields = notificationTable.customRegionFieldsStore;
            final ParsedMessage field;
            {
              final int vectorOffset = notification.fieldOffset(22);
              if (vectorOffset != 0) {
                customFieldEntry.position = notification.indirect(notification.vectorStart(vectorOffset) + k * 4);
                customFieldEntry.buffer = notification.buffer;
                field = customFieldEntry;
              } else {
                field = null;
              }
            }
            
            regionFields.insertStatement.bindLong(1, notificationId);
            {
              int keyOffset = field.fieldOffset(4); // Retrieve offset of key field
              regionFields.insertStatement.bindString(2,
                keyOffset != 0 ? field.getString(keyOffset + field.position) : null); // Retrieve key
            }
            {
              int valueOffset = field.fieldOffset(6); // Retrieve offset of value field
              regionFields.insertStatement.bindString(3,
                valueOffset != 0 ? field.getString(valueOffset + field.position) : null); // Retrieve value
            }
            regionFields.insertStatement.execute();
          }
          
          // Each trigger property is stored as key (field 4) and value (field 6) against the
          // notification id.
          for (int k = 0, propertyCount = notification.fieldOffset(28) != 0 ? notification.vectorLength(notification.fieldOffset(28)) : 0; k < propertyCount; ++k) {
            // Store the trigger property in the trigger_properties table
            final TriggerPropertiesStore triggerProperties = notificationTable.triggerPropertiesStore;
            final ParsedMessage triggerProperty;
            {
              final int vectorOffset = notification.fieldOffset(28);
              if (vectorOffset != 0) {
                triggerEntry.position = notification.indirect(notification.vectorStart(vectorOffset) + k * 4);
                triggerEntry.buffer = notification.buffer;
                triggerProperty = triggerEntry;
              } else {
                triggerProperty = null;
              }
            }
            
            triggerProperties.insertStatement.bindLong(1, notificationId);
            {
              final int keyOffset = triggerProperty.fieldOffset(4); // Retrieve offset of key field
              triggerProperties.insertStatement.bindString(2,
                keyOffset != 0 ? triggerProperty.getString(keyOffset + triggerProperty.position) : null); // Retrieve key
            }
            {
              final int valueOffset = triggerProperty.fieldOffset(6); // Retrieve offset of value field
              triggerProperties.insertStatement.bindString(3,
                valueOffset != 0 ? triggerProperty.getString(valueOffset + triggerProperty.position) : null); // Retrieve value
            }
            triggerProperties.insertStatement.execute();
          }
          
          // Reads back the id assigned to this notification above, so its polygon rows point at
          // the row just inserted.
          final long nId = notificationTable.lastId;
          
          {
            if (notification.polygonCount() > 0) {
              // notificationEntry is the preallocated object that geohashGroup.getNotification filled,
              // so it describes the same notification.
              final int lenPolygonCoordinateArr = notificationEntry.polygonCount();
              
              if (lenPolygonCoordinateArr != 0) {
                // Create a PolygonVertex object only once
                final Struct vertex;
                {
                  // One PolygonVertex accessor is reused for every vertex of this notification.
                  vertex = new PolygonVertex();
                }
                
                for (int polyCoordinateArrIndex = 0; polyCoordinateArrIndex < lenPolygonCoordinateArr; ++polyCoordinateArrIndex) {
                  // Generate entry id
                  if (lastPolygonId == 0L) {
                    lastPolygonId = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(id), 0) FROM polygon", null);
                  }

                  lastPolygonId += 1L;
                  
                  final Struct polyCoordinate;
                  {
                    final int vectorOffset = notificationEntry.fieldOffset(24);
                    if (vectorOffset != 0) {
                      // Vertices are 12-byte structs stored inline in vector field 24, so vertex n
                      // starts at vectorStart plus n * 12; vertex 2 starts 24 bytes in.
                      vertex.position = notificationEntry.vectorStart(vectorOffset) + polyCoordinateArrIndex * 12;
                      vertex.buffer = notificationEntry.buffer;
                      polyCoordinate = vertex;
                    } else {
                      polyCoordinate = null;
                    }
                  }
                  
                  {
                    polygonInsertStatement.bindLong(1, lastPolygonId); // Set polygonId
                    polygonInsertStatement.bindLong(2, nId);
                    // The floats at +0, +4 and +8 go to latitude, longitude and match_range,
                    // widened to double.
                    polygonInsertStatement.bindDouble(3, polyCoordinate.buffer.getFloat(polyCoordinate.position + 0));
                    polygonInsertStatement.bindDouble(4, polyCoordinate.buffer.getFloat(polyCoordinate.position + 4));
                    polygonInsertStatement.bindDouble(5, polyCoordinate.buffer.getFloat(polyCoordinate.position + 8));
                    polygonInsertStatement.execute();
                  }
                }
              }
              
            }
          }
          
        }
        
        // Create a key set out of the used beacon UUIDs
        if (notification.getBeaconUuid() != null) {
          // Only notifications that have a beacon UUID add to the returned key set, and the set holds no
          // duplicates.
          beaconUuids.add(notification.getBeaconUuid());
        }
      }
    }

    
    // Settings are written after all sync tables and before the commit, so an exception here also
    // leaves the table changes rolled back.
    saveProperties(syncMessage);

    // Built before the commit; the set is empty when no notification had a beacon UUID.
    final KeySet keySet = new KeySet(beaconUuids);
    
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
