-- Tables and columns that the SQL in src/main/java reads or writes. Safe to run again.

CREATE TABLE IF NOT EXISTS user (
    user_id INT AUTO_INCREMENT PRIMARY KEY,
    email VARCHAR(255),
    password VARCHAR(255),
    enterprise VARCHAR(255),
    phone_num VARCHAR(64),
    linkedin_user_id VARCHAR(255),
    stripe_customer_id VARCHAR(255),
    stripe_subscription_id VARCHAR(255),
    ft_stripe_subscription_id VARCHAR(255),
    hh_stripe_subscription_id VARCHAR(255),
    user_type VARCHAR(32),
    ft_user_type VARCHAR(32),
    hh_user_type VARCHAR(32),
    twitter_user_id VARCHAR(255),
    google_user_id VARCHAR(255),
    name VARCHAR(255),
    picture VARCHAR(1024),
    cookie_id VARCHAR(255),
    newsletter_subscription BOOLEAN DEFAULT FALSE,
    is_verified BOOLEAN DEFAULT FALSE,
    last_visited_org_id INT DEFAULT 0,
    default_org_id INT DEFAULT 0,
    is_yca_digest BOOLEAN DEFAULT TRUE,
    gc_cloud_limit INT DEFAULT 0,
    ft_cloud_limit INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS org (
    org_id INT AUTO_INCREMENT PRIMARY KEY,
    org_name VARCHAR(255),
    ac_monthly_limit INT DEFAULT 0,
    ic_monthly_limit INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS user_org (
    user_org_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    org_id INT,
    is_yc_admin BOOLEAN DEFAULT FALSE,
    invitation_status VARCHAR(32),
    last_updated TIMESTAMP(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6)
);

CREATE TABLE IF NOT EXISTS api_access (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    api_key VARCHAR(255),
    max_count INT,
    time_period INT,
    ip_address VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS gc_threshold (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    max_pause FLOAT,
    throughput FLOAT
);

CREATE TABLE IF NOT EXISTS ycc_threshold (
    id INT AUTO_INCREMENT PRIMARY KEY,
    org_id INT,
    app_name VARCHAR(255),
    gc_pause_time VARCHAR(32),
    gc_throughput VARCHAR(32),
    cpu_percentage VARCHAR(32),
    memory_percentage VARCHAR(32),
    disk_percentage VARCHAR(32),
    thread_cpu_percenatge VARCHAR(32),
    genric_error BOOLEAN DEFAULT FALSE,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ft_report (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    o_file_name VARCHAR(1024),
    file_path VARCHAR(1024),
    report_type VARCHAR(32),
    status VARCHAR(32),
    problems INT DEFAULT 0,
    total_thread_count INT DEFAULT 0,
    total_thread_groups INT DEFAULT 0,
    total_thread_dumps INT DEFAULT 0,
    origin VARCHAR(255),
    uploaded_date TIMESTAMP NULL,
    report_active BOOLEAN DEFAULT TRUE,
    tags VARCHAR(1024),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS bill (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    billing_date TIMESTAMP NULL,
    status VARCHAR(32),
    product VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS trial (
    trial_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    product VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS ac_content (
    content_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT
);

CREATE TABLE IF NOT EXISTS ac_answer (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT, content_id INT);
CREATE TABLE IF NOT EXISTS ac_question (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT, content_id INT);
CREATE TABLE IF NOT EXISTS ycc_app_settings_history (id INT AUTO_INCREMENT PRIMARY KEY, last_updated_user INT);
CREATE TABLE IF NOT EXISTS yc_notification (id INT AUTO_INCREMENT PRIMARY KEY, notified_to INT);

-- Tables that only the delete servlets touch, by user_id
CREATE TABLE IF NOT EXISTS reset_password (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS current_api_usage (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS gc_report (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS gc_user_reports (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS report_upload_tracker (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS payment_trail (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS stripe_events_trail (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS stripe_subscription_status_trail (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS user_touch (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS yc_answer (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS yc_comment (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS yc_question (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS yc_reaction (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS yc_user_profile (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS yc_report (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS ac_course_tracker (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS ac_payment (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS ac_user_course (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
CREATE TABLE IF NOT EXISTS ft_my_pattern (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);
