/*
 * Room access to the events table: insert one event, read all in id order, delete a given list.
 */
package o3;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventDao {
    @Insert
    void insert(Event event);

    @Query("SELECT * FROM events ORDER BY id")
    List<Event> getAll();

    @Delete
    void delete(List<Event> events);
}
