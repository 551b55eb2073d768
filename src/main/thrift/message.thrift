namespace java com.dorsalio.lol.message

struct MessageStruct {
  1: string topic,
  2: binary content,
  3: i64 createdTime,
  4: i64 offset,
  5: string ipAddress,
  6: string source,
  7: map<string,string> props
}
