#!/usr/bin/env python3
"""Stand-in for the attendance site's API, which can't be had here.

It serves the four calls that the app's ApiClient makes, in the shapes that the app reads:
  GET  /api/notification/list?status=unread&page_size=N
  GET  /api/attendance/today-tasks
  GET  /api/config/get?key=K
  POST /api/attendance/upload-photo   (multipart, the file in the part "photo")
Every call needs a bearer token that the data file lists; any other gets HTTP 401. The data file
(tokens, notifications, tasks, config) is read again on each request, so it can be changed while
the server runs. Uploads are stored in the uploads folder.

  python3 stubs/api_server.py --port 18765 --data stubs/data.json --uploads /tmp/kaoqin-uploads
"""
import argparse
import datetime
import json
import os
import uuid
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class ApiHandler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body):
        payload = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def authorized(self, data):
        auth = self.headers.get('Authorization', '')
        token = auth[len('Bearer '):].strip() if auth.startswith('Bearer ') else ''
        if token and token in data.get('tokens', []):
            return True
        self.reply(401, {'code': 401, 'message': 'unauthorized'})
        return False

    def do_GET(self):
        data = load(self.server.data_file)
        if not self.authorized(data):
            return
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == '/api/notification/list':
            unread_only = query.get('status', [''])[0] == 'unread'
            size = int(query.get('page_size', ['20'])[0])
            items = [{key: item.get(key) for key in ('id', 'title', 'content', 'data')}
                     for item in data.get('notifications', [])
                     if not (unread_only and item.get('read'))]
            self.reply(200, {'code': 0, 'data': {'list': items[:size]}})
        elif url.path == '/api/attendance/today-tasks':
            today = datetime.date.today().isoformat()
            tasks = [dict(task, record_date=task.get('record_date') or today)
                     for task in data.get('tasks', [])]
            self.reply(200, {'code': 0, 'data': {'tasks': [t for t in tasks if t['record_date'] == today]}})
        elif url.path == '/api/config/get':
            key = query.get('key', [''])[0]
            config = data.get('config', {})
            if key in config:
                self.reply(200, {'code': 0, 'data': {'key': key, 'value': config[key]}})
            else:
                self.reply(200, {'code': 404, 'message': 'no such config: ' + key})
        else:
            self.reply(404, {'code': 404, 'message': 'not found'})

    def do_POST(self):
        data = load(self.server.data_file)
        if not self.authorized(data):
            return
        if urlparse(self.path).path != '/api/attendance/upload-photo':
            self.reply(404, {'code': 404, 'message': 'not found'})
            return
        body = self.read_body()
        message = BytesParser(policy=HTTP).parsebytes(
            b'Content-Type: ' + self.headers.get('Content-Type', '').encode('latin-1') + b'\r\n\r\n' + body)
        photo = None
        if message.is_multipart():
            photo = next((part for part in message.iter_parts()
                          if part.get_param('name', header='content-disposition') == 'photo'), None)
        if photo is None:
            self.reply(400, {'code': 400, 'message': '缺少上传文件 photo'})
            return
        media_type = 'video' if photo.get_content_type().startswith('video/') else 'image'
        name = uuid.uuid4().hex + os.path.splitext(photo.get_filename() or '')[1]
        with open(os.path.join(self.server.upload_dir, name), 'wb') as out:
            out.write(photo.get_payload(decode=True) or b'')
        self.reply(200, {'code': 0, 'data': {'url': '/uploads/' + name, 'type': media_type}})

    def read_body(self):
        if self.headers.get('Transfer-Encoding', '').lower() != 'chunked':
            return self.rfile.read(int(self.headers.get('Content-Length', '0')))
        chunks = []
        while True:
            size = int(self.rfile.readline().split(b';')[0].strip(), 16)
            if size == 0:
                self.rfile.readline()
                return b''.join(chunks)
            chunks.append(self.rfile.read(size))
            self.rfile.readline()


def load(path):
    with open(path, encoding='utf-8') as source:
        return json.load(source)


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the attendance API.')
    parser.add_argument('--port', type=int, required=True)
    parser.add_argument('--data', required=True, help='JSON file with tokens, notifications, tasks and config')
    parser.add_argument('--uploads', required=True, help='folder where uploaded files are stored')
    args = parser.parse_args()
    os.makedirs(args.uploads, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), ApiHandler)
    server.data_file = args.data
    server.upload_dir = args.uploads
    print('api stand-in listening on http://127.0.0.1:%d' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
