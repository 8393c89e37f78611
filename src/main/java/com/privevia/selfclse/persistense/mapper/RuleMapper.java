/*
 * Keeps a numeric counter per key: increment raises it and current reads it, so a new value comes
 * from calling increment and then current.
 */
package com.privevia.selfclse.persistense.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/** Per-key message id counters in table message_id_sequence. */
@Mapper
public interface RuleMapper {

    /**
     * The first call for a key inserts 1. When the row already exists and collides on a unique
     * key, last_id goes up by 1. For example, three calls leave 3.
     */
    @Insert("INSERT INTO message_id_sequence (seq_key, last_id) VALUES (#{key}, 1)"
            + " ON DUPLICATE KEY UPDATE last_id = last_id + 1")
    int increment(@Param("key") String key);

    /**
     * Null for a key that was never incremented.
     */
    @Select("SELECT last_id FROM message_id_sequence WHERE seq_key = #{key}")
    Long current(@Param("key") String key);
}
