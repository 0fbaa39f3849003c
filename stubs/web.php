<?php
// Stand-in for the web server measure.example (port 80), run by PHP's built-in server with this
// file as its router: GET /download.bin gives a 1 MiB file to download; a POST (to /index.php,
// form field "userfile" from File upload mode or "upload" from Customized mode) stores the files
// it carries in the system's temporary folder, under app2go-uploads.
if ($_SERVER['REQUEST_METHOD'] === 'POST') {
    $dir = sys_get_temp_dir() . '/app2go-uploads';
    if (!is_dir($dir)) {
        mkdir($dir);
    }
    foreach ($_FILES as $field => $file) {
        move_uploaded_file($file['tmp_name'], $dir . '/' . basename($file['name']));
        error_log("stored $field: {$file['name']}, {$file['size']} bytes");
    }
    echo 'stored';
} elseif (parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH) === '/download.bin') {
    header('Content-Type: application/octet-stream');
    $body = str_repeat("\0", 1 << 20);
    header('Content-Length: ' . strlen($body));
    echo $body;
} else {
    http_response_code(404);
}
