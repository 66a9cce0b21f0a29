-- Stand-in for the desktop backup client's SQLite database, which that client writes and which
-- cannot be made here. It holds the nine tables with the columns the program maps, and a few rows.
-- Make a database from it with: sqlite3 backup.db < stubs/backup-db.sql
-- Dates are numbers in the client's yyyyMMddHHmmss form (UTC).

CREATE TABLE destination (id INTEGER PRIMARY KEY, cloud_type TEXT, container TEXT);
CREATE TABLE plan_name (plan_id TEXT PRIMARY KEY, name TEXT);
CREATE TABLE session_history (id INTEGER PRIMARY KEY, destination_id INTEGER, plan_id TEXT,
    date_start_utc INTEGER, duration INTEGER, result INTEGER, uploaded_count INTEGER,
    uploaded_size INTEGER, scanned_count INTEGER, scanned_size INTEGER, purged_count INTEGER,
    total_count INTEGER, total_size INTEGER, failed_count INTEGER, error_message TEXT,
    processor_time INTEGER, peel_memory_usage INTEGER, diff_size INTEGER,
    detailed_report_url TEXT, steps TEXT);
CREATE TABLE history (id INTEGER PRIMARY KEY, destination_id INTEGER, plan_id TEXT,
    local_path TEXT, operation INTEGER, duration INTEGER, date_finished_utc INTEGER,
    date_modified_utc INTEGER, size INTEGER, message TEXT, session_id INTEGER, attempts INTEGER);
CREATE TABLE cloud_files (id INTEGER PRIMARY KEY, destination_id INTEGER, parent_id INTEGER,
    cloud_path TEXT, local_path TEXT, file_name TEXT, display_name TEXT, size INTEGER,
    original_size INTEGER, date_modified_utc INTEGER, is_compressed INTEGER, is_encrypted INTEGER,
    is_simple INTEGER, is_broken INTEGER, drive_id INTEGER, date_deleted_utc INTEGER, flags INTEGER);
CREATE TABLE cloud_file_versions (id INTEGER PRIMARY KEY, file_id INTEGER, cloud_path TEXT,
    history_path TEXT, size INTEGER, original_size INTEGER, date_modified_utc INTEGER,
    date_purgeddelay_utc INTEGER, attributes INTEGER, is_compressed INTEGER, is_encrypted INTEGER,
    is_simple INTEGER, is_broken INTEGER, job_id INTEGER, upload_id TEXT, date_backedup_utc INTEGER);
CREATE TABLE cloud_folders (id INTEGER PRIMARY KEY, destination_id INTEGER, cloud_path TEXT);
CREATE TABLE archive_bunches (id INTEGER PRIMARY KEY, destination_id INTEGER);
CREATE TABLE archive_generations (id INTEGER PRIMARY KEY, bunch_id INTEGER, marker TEXT,
    format TEXT, number INTEGER, type INTEGER, full_backup_reason INTEGER, broken_type INTEGER,
    errors_list TEXT, custom_purge INTEGER, uploaded_files_size INTEGER);

INSERT INTO destination VALUES (1, 'AmazonS3', 'office-backups'), (2, 'Azure', 'photo-archive');
INSERT INTO plan_name VALUES ('plan-docs', 'Documents'), ('plan-photos', 'Photos');

-- Result 6 is a success, 0 a failure. Session 1 is older than a year.
INSERT INTO session_history (id, destination_id, plan_id, date_start_utc, duration, result,
    uploaded_count, uploaded_size, scanned_count, total_count, failed_count, error_message) VALUES
    (1, 1, 'plan-docs', 20151005100000, 100, 6, 1, 1000, 10, 10, 0, NULL),
    (2, 1, 'plan-docs', 20261005100000, 60, 6, 1, 2048, 12, 12, 0, NULL),
    (3, 2, 'plan-photos', 20261010120000, 120, 0, 0, 0, 5, 5, 1, 'Connection lost'),
    (4, 1, 'plan-docs', 20261105100000, 90, 6, 1, 4096, 12, 12, 0, NULL),
    (5, 2, 'plan-photos', 20261112120000, 30, 6, 1, 512, 5, 5, 0, NULL);

INSERT INTO history (id, destination_id, plan_id, local_path, operation, duration,
    date_finished_utc, size, message, session_id, attempts) VALUES
    (1, 1, 'plan-docs', 'C:\Docs\old.txt', 1, 5, 20151005100100, 1000, NULL, 1, 1),
    (2, 1, 'plan-docs', 'C:\Docs\a.txt', 1, 4, 20261005100100, 2048, NULL, 2, 1),
    (3, 2, 'plan-photos', 'C:\Photos\p1.jpg', 1, 9, 20261010120200, 0, 'Connection lost', 3, 3),
    (4, 1, 'plan-docs', 'C:\Docs\b.txt', 1, 6, 20261105100100, 4096, NULL, 4, 1),
    (5, 2, 'plan-photos', 'C:\Photos\p1.jpg', 1, 3, 20261112120100, 512, NULL, 5, 1);

INSERT INTO cloud_files (id, destination_id, parent_id, cloud_path, local_path, file_name,
    display_name, size, original_size, date_modified_utc, is_compressed, is_encrypted) VALUES
    (1, 1, 1, 'docs/a.txt', 'C:\Docs\a.txt', 'a.txt', 'a.txt', 1000, 2000, 20261001090000, 1, 0),
    (2, 1, 1, 'docs/b.txt', 'C:\Docs\b.txt', 'b.txt', 'b.txt', 3000, 4000, 20261101090000, 1, 0),
    (3, 2, 2, 'photos/p1.jpg', 'C:\Photos\p1.jpg', 'p1.jpg', 'p1.jpg', 5000, 5000, 20261110090000, 0, 1);

INSERT INTO cloud_file_versions (id, file_id, cloud_path, size, original_size, date_modified_utc,
    date_backedup_utc) VALUES
    (1, 1, 'docs/a.txt', 1000, 2000, 20261001090000, 20261005100000),
    (2, 2, 'docs/b.txt', 3000, 4000, 20261101090000, 20261105100000),
    (3, 3, 'photos/p1.jpg', 2500, 2500, 20261001090000, 20261010120000),
    (4, 3, 'photos/p1.jpg', 5000, 5000, 20261110090000, 20261112120000);

INSERT INTO cloud_folders VALUES (1, 1, 'docs'), (2, 2, 'photos');
INSERT INTO archive_bunches VALUES (1, 2);
INSERT INTO archive_generations (id, bunch_id, marker, format, number, type, uploaded_files_size) VALUES
    (1, 1, 'gen-1', 'zip', 1, 0, 2500),
    (2, 1, 'gen-2', 'zip', 2, 1, 5000);
