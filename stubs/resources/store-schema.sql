-- Stand-in for the host platform's Cassandra store: the host tables that the event logics read,
-- with just the columns that they use. Run when the store has no schema pp.
CREATE SCHEMA IF NOT EXISTS pp;

CREATE TABLE IF NOT EXISTS pp.tm_tag_point (
  tag_id VARCHAR,
  timestamp TIMESTAMP,
  value DOUBLE
);

CREATE TABLE IF NOT EXISTS pp.tm_tag_alarm (
  asset_id VARCHAR,
  timestamp TIMESTAMP
);

CREATE TABLE IF NOT EXISTS pp.mm_tag (
  tag_id VARCHAR,
  java_type VARCHAR
);
