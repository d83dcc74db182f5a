-- Tables of the lobby's player database (PostgreSQL). Load with: psql -f server/schema.sql

-- Activation keys: a login needs a key with access_online. access_dom ADMIN or BOT sets the
-- account's access level; access_chat allows lobby chat.
CREATE TABLE akeys (
    akey          varchar(24) PRIMARY KEY,
    access_dom    varchar(16) NOT NULL DEFAULT 'USER',
    access_chat   boolean NOT NULL DEFAULT true,
    access_online boolean NOT NULL DEFAULT true,
    access        integer NOT NULL DEFAULT 0
);

-- Accounts: the lower-case login name, the name shown, the key and the bankroll.
CREATE TABLE users (
    paouser      varchar(200) PRIMARY KEY,
    display_name varchar(200) NOT NULL,
    akey         varchar(24),
    bankroll     double precision NOT NULL DEFAULT 0
);

-- Results per player and kind of game.
CREATE TABLE game_stats (
    paouser      varchar(200) NOT NULL,
    is_ring      boolean NOT NULL,
    is_limit     boolean NOT NULL,
    stakes       varchar(40) NOT NULL,
    room_type    varchar(16) NOT NULL,
    games_played integer NOT NULL DEFAULT 0,
    net          double precision NOT NULL DEFAULT 0,
    PRIMARY KEY (paouser, is_ring, is_limit, stakes, room_type)
);

-- Guest lists: the keys allowed into rooms limited to a group.
CREATE TABLE groups (
    akey     varchar(24) NOT NULL,
    group_id integer NOT NULL,
    PRIMARY KEY (akey, group_id)
);
