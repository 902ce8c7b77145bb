package o3;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One cached event, kept until the server has taken it.
 */
@Entity(tableName = "events")
public class Event {
    /**
     * Ids grow with insertion, which gives getAll its order.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String type;

    /**
     * Milliseconds from DateTimeUtils for keep-alive events.
     */
    public long timestamp;

    public Event() {
    }

    public Event(String type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }
}
